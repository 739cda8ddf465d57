/*
 * Runs inside the compare bill's operation transaction and writes its state back onto the linked
 * inquiry bills. First, each material entry gets its main material copied from its own material.
 * Each entry is also indexed by its source entry id, and its source bill id is collected. A helper
 * turns these into inquiry-entry links filtered by the opened-the-bid status value. The affected
 * inquiry bills are then loaded, their entry statuses are switched and they are saved in one
 * backend save, and a failed save aborts the operation with an exception.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.InquiryBizStatusSwitchHelper;
import kd.scm.sou.common.helper.OperateExecuteHelper;

/**
 * sou_compare
 * 比价单 关联询价单 变更状态
 */
public class SouCompareInquiryStatusSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.mainmaterial");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The key decides the last argument of the status switch below: true only for "delete",
        // false for any other key that reaches this plugin.
        String operationKey = e.getOperationKey();

        DynamicObject[] dyns = e.getDataEntities();
        // Keyed by source entry id; if two entries share one, the later entry replaces the earlier
        // one in the map.
        Map<Long, DynamicObject> entryIdCompareEntryMap = new HashMap<>();
        Set<Long> quoteBillIds = new HashSet<>();

        //1.根据报价单明细,给比价单明细行，设置主数据
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection materialentry = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                entryIdCompareEntryMap.put(entry.getLong("srcentryid"),entry);
                quoteBillIds.add(entry.getLong("srcbillid"));
                // Main material is overwritten with the entry's own material id on every pass, so
                // the two always match after this loop.
                entry.set("mainmaterial_id",entry.getLong("material_id"));
            }
        }

        //更新询价单 行状态
        if(!entryIdCompareEntryMap.isEmpty()){
            // Resolves the inquiry entries that the collected source entries point to, using the
            // opened-the-bid status value; each value carries the inquiry bill id used for
            // loading.
            Map<Long, CompareWriteBackInquiryEntryInfo> inquiryEntryToCompareEntryMap = CompareInfoHelper.wrapCompareInquiryRelationByCondition(quoteBillIds, entryIdCompareEntryMap,BizStatusEnum.OPENEDTHEBID.getVal());
            if (!inquiryEntryToCompareEntryMap.isEmpty()) {
                //更新单据行状态
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_inquiry");
                // distinct() loads each inquiry bill once, even when several of its entries are
                // linked.
                DynamicObject[] inquiryBills = BusinessDataServiceHelper.load(inquiryEntryToCompareEntryMap.values()
                        .stream().map(CompareWriteBackInquiryEntryInfo::getInquiryId).distinct().toArray(), type);
                for(DynamicObject inquiryBill : inquiryBills) {
                    InquiryBizStatusSwitchHelper.setInquiryEntryBizStatus(inquiryBill,inquiryEntryToCompareEntryMap, BizStatusEnum.OPENEDTHEBID.getVal(),"delete".equals(operationKey));

                }
                // All changed inquiry bills go to one save call after every bill has had its entry
                // statuses switched.
                OperationResult result = OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_inquiry", inquiryBills);
                if (!result.isSuccess()) {
                    // Throwing here, inside the transaction step, makes the compare operation fail
                    // with the save's message.
                    throw new KDBizException(result.getMessage());
                }
            }
        }

    }
}
