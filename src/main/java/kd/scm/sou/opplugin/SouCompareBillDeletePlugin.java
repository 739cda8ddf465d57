/*
 * Before a comparison bill is deleted, this plugin adds up the quantity of its material lines for
 * each source quotation line. It then passes those sums to WriteBackUtil in "delete" mode for the
 * sumcompareqty field of the sou_quote entries. Each bill is written back on its own, and only the
 * quantity and source link fields are prepared for loading.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.common.WriteBackUtil;

/**
 * @Description 询价比价(操作插件:删除)
 */
public class SouCompareBillDeletePlugin extends AbstractOperationServicePlugIn {
    private static final String ENTRYENTITY = "materialentry";
    private static final String QTY = "qty";
    private static final String SUM_COMPAREQTY = "sumcompareqty";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the quantity and the three source link fields on the entries, plus the inquiry
        // number, are loaded for the delete.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(ENTRYENTITY + "." + QTY);
        fieldKeys.add("inquiryno");
        fieldKeys.add(ENTRYENTITY + "." + SRCBILLTYPE);
        fieldKeys.add(ENTRYENTITY + "." + SRCBILLID);
        fieldKeys.add(ENTRYENTITY + "." + SRCENTRYID);
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] compareObjs = e.getDataEntities();
        if("delete".equalsIgnoreCase(key)){
            // An empty selection cancels the operation before any write-back.
            if(compareObjs.length == 0){
                e.cancel = true;
                return;
            }
            // An empty suffix means the field keys are used exactly as declared.
            writeBackSrcBill(compareObjs, ENTRYENTITY, "");
        }
    }

    /**
     * 回写源单至报价单
     * @param compareObjs 比价对象
     * @param entryKey 单据体名称
     * @param suffix 字段本身后缀名，用于区分不同页面的相同字段
     */
    private void writeBackSrcBill(DynamicObject[] compareObjs,String entryKey, String suffix) {
        for (DynamicObject compareObj : compareObjs) {
            List<Long> entryIdList = new ArrayList<>();
            Map<String, BigDecimal> sumCompareQtyMap = new HashMap<>();
            DynamicObjectCollection entrys = compareObj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                String srcEntryIdStr = entry.getString(SRCENTRYID + suffix);
                // Lines without a source entry id have nothing to write back and are skipped.
                if (srcEntryIdStr == null || srcEntryIdStr.trim().isEmpty()) {
                    continue;
                }
                Long srcEntryId = Long.valueOf(srcEntryIdStr);
                entryIdList.add(srcEntryId);
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get(QTY + suffix));
                // Quantities for the same source line are summed. For example, two lines from
                // source entry "5" with qty 3 and 2 give "5" → 5, while entryIdList holds 5 twice.
                if (sumCompareQtyMap.get(srcEntryIdStr) != null) {
                    sumCompareQtyMap.put(srcEntryIdStr, qty.add(sumCompareQtyMap.get(String.valueOf(srcEntryId))));
                } else {
                    sumCompareQtyMap.put(srcEntryIdStr, qty);
                }
            }
            // The write-back runs for every bill that has entries, even when all of them were
            // skipped and entryIdList is empty.
            if (entrys.size() > 0) {
                Map<String, List<String>> writeBackProMap =  new HashMap<>(1);
                List<String> proList = new ArrayList<>();
                proList.add(SUM_COMPAREQTY);
                writeBackProMap.put(ENTRYENTITY, proList);
                WriteBackUtil.writeBackBill("sou_quote", writeBackProMap, entryIdList, sumCompareQtyMap, "delete");
            }
        }
    }
}
