/*
 * Before a bid deletion is committed, and only when ApiConfigUtil.hasEASConfig() returns true,
 * this collects the source bill ids and source entry ids from every material entry of every bill
 * being deleted. It passes them in one request map to ApiUtil.souBillDeleteEAS. The bills
 * themselves are not changed here.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;

/**
 * 招标删除
 */
public class SouBidDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys make srcbillid and srcentryid available on the entry rows read in
        // beforeExecuteOperationTransaction.
        fieldKeys.add("materialentry.srcbillid");
        fieldKeys.add("materialentry.srcentryid");
    }

    /**
     * 在操作事务开启之前,通知操作。 操作还未进行事务性更改。
     * <p>
     * 存在EAS配置时，将来源单据及分录ID同步到EAS删除。
     * 
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // 是否存在EAS配置
        if (ApiConfigUtil.hasEASConfig()) {
            // This uses getDataEntities rather than the valid subset, so every bill in the request
            // contributes ids.
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObject bidBill = null;
            DynamicObject bidEntry = null;
            // The sets collapse duplicates, so several entries from the same source bill yield one
            // bill id. The 1024 is only an initial capacity, not a limit.
            Set<String> srcBillidSet = new HashSet<>(1024);
            Set<String> srcBillEntryidSet = new HashSet<>(1024);
            // 遍历所有删除的数据
            for (int i = 0; i < dataEntities.length; i++) {
                bidBill = dataEntities[i];
                DynamicObjectCollection bidEntryCol = bidBill.getDynamicObjectCollection("materialentry");
                // 收集来源单据ID及来源分录ID
                for (int j = 0; j < bidEntryCol.size(); j++) {
                    bidEntry = bidEntryCol.get(j);
                    srcBillidSet.add(bidEntry.getString("srcbillid"));
                    srcBillEntryidSet.add(bidEntry.getString("srcentryid"));
                }
            }
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("soubid", srcBillidSet);
            dataMap.put("soubidsrcentry", srcBillEntryidSet);
            param.put("data", dataMap);
            // The request ends up shaped as {data: {soubid: bill ids, soubidsrcentry: entry ids},
            // code: 200}.
            param.put("code", 200);
            // 推送到EAS删除
            ApiUtil.souBillDeleteEAS(param);
        }
    }

}
