/*
 * Performs the default inquiry operation with the bill-template import validator. Before the
 * transaction, each bill has its last ladder-price row handled when openladder is "1", and a blank
 * enablecostitem is set to "0". Unless a CQ SCM API configuration exists, in ISC mode the bills
 * whose billno is not yet stored in sou_inquiry are converted to field maps and passed through
 * SouInquirySaveUtil, beforeAddEntity first and then afterAddEntity. After the transaction, under
 * the same two checks, bills with no creator have their audit-trail fields cleared, and the whole
 * batch is saved again.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.isc.util.SouInquirySaveUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @name SouInquiryDefaultOp
 * @description 询价单操作插件
 * */
@SdkDeprecated
public class SouInquiryDefaultOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "*" loads every header field; the material-entry wildcard and the ladder quantity field
        // bring in the rows read below.
        e.getFieldKeys().add("*");
        e.getFieldKeys().add("enablecostitem");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("materialentry.*");
        e.getFieldKeys().add("materialentry.laddersubentry.ladderqtyto");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // 对询价单阶梯报价数量进行处理
            String openladder = bill.getString("openladder");
            // Ladder handling runs only when openladder is "1", and each material row's ladder
            // sub-entry collection is passed to the helper separately.
            if ("1".equals(openladder)) {
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject materialRow : entryCol) {
                    DynamicObjectCollection laddersubentry =
                            materialRow.getDynamicObjectCollection("laddersubentry");
                    LadderPriceHelper.handleLastLadderEntry(laddersubentry);
                }
            }

            String enablecostitem = bill.getString("enablecostitem");

            // A null or empty flag becomes "0", so later steps that read enablecostitem find a
            // value.
            if (StringUtils.isEmpty(enablecostitem)) {
                bill.set("enablecostitem", "0");
            }
        }
        // The ladder and flag defaults above run before this check, so they apply even when the
        // ISC branch is skipped.
        if (ApiConfigUtil.hasCQScmConfig()) {
            return;
        }
        if (ISCUtil.isISC()) {
            DynamicObject[] dyns = e.getDataEntities();
            Set<String> numberSet = new HashSet<>(1024);
            for (DynamicObject obj : dyns) {
                numberSet.add(obj.getString("billno"));
            }
            // One query finds which of the batch's bill numbers already exist, and the same set is
            // then refilled with only those stored numbers.
            QFilter billnoFilter = new QFilter("billno", "in", numberSet);
            DynamicObject[] existingBills = BusinessDataServiceHelper.load("sou_inquiry",
                    "id,billno",
                    new QFilter[]{billnoFilter});
            numberSet.clear();
            for (DynamicObject dyn : existingBills) {
                numberSet.add(dyn.getString("billno"));
            }
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject dyn : dyns) {
                // Bills already in sou_inquiry are dropped. For example, a batch of A, B and C
                // with B stored leaves the list as A and C.
                if (!numberSet.contains(dyn.getString("billno"))) {
                    list.add(dyn);
                }
            }
            // 无数据新增
            if (list.size() <= 0) {
                return;
            }
            // The capacity is list size divided by 0.75 so the map does not resize under the
            // default load factor; for example, 3 bills give 4.
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (list.size() / 0.75));
            for (int i = 0; i < list.size(); i++) {
                DynamicObject dyn = list.get(i);
                // Header keys are the lower-cased bill number, and entry keys add "_" and the row
                // seq. For example, bill "INQ001" row 2 gives "inq001_2".
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"),
                            DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            SouInquirySaveUtil helper = new SouInquirySaveUtil();
            // Both calls get the same list and maps, beforeAddEntity first and then
            // afterAddEntity.
            helper.beforeAddEntity(list, headDataMap, entryDataMap);
            helper.afterAddEntity(list, headDataMap, entryDataMap);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (ApiConfigUtil.hasCQScmConfig()) {
            return;
        }
        if (ISCUtil.isISC()) {
            DynamicObject[] dyns = e.getDataEntities();
            for (DynamicObject dyn : dyns) {
                // Only bills with no creator have creator, modifier, auditor and their three time
                // fields cleared, but the save below writes every bill in the batch.
                if (null == dyn.get("creator")) {
                    dyn.set("modifier", null);
                    dyn.set("creator", null);
                    dyn.set("auditor", null);
                    dyn.set("modifytime", null);
                    dyn.set("createtime", null);
                    dyn.set("auditdate", null);
                }
            }
            SaveServiceHelper.save(dyns);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers SouBillTplImportValidator to check the bills before the transaction runs.
        e.addValidator(new SouBillTplImportValidator());
    }

}
