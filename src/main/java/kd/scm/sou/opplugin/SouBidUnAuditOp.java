/*
 * Reverses the audit of a bid project. A valid bill whose supplier entries carry any participation
 * status may be unaudited only when skipregistration is set, every non-blank status equals the
 * initial status for its checktype, and bidstatus is ENROLMENT or DEADLINE. Such a bill then has
 * enrolldate, enrollnum and every supplier status cleared. Every bill that passes has bidstatus
 * set to null. After the transaction, a PmApplyStatusUpdate built by BidBillFactory runs for the
 * operated bills.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.helper.pmapply.BidBillFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;

/**
 * 反审核
 */
public class SouBidUnAuditOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
    	List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidstatus");
        fieldKeys.add("enrolldate");
        fieldKeys.add("supquoentry.entrysupplier");
        fieldKeys.add("supquoentry.supentrystatus");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("billdate");
        fieldKeys.add("prbillid");
        fieldKeys.add("prentryid");
        fieldKeys.add("skipregistration");
        fieldKeys.add("checktype");
        fieldKeys.add("enrollnum");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject bidObject = extendedDataEntity.getDataEntity();
            // An empty entry list or all-blank statuses means no supplier has taken part, so the
            // checks and clearing below are skipped for this bill.
            if (!isSupEntryStatusNull(bidObject)) {
                // 仅免报名且参与状态均为初始态时允许反审核
                boolean skipregistration = bidObject.getBoolean("skipregistration");
                // The first failing bill cancels the whole operation with a message and ends the
                // loop. Bills cleared in earlier iterations keep their changes.
                if(!skipregistration || !isOnlyEnrollInitStatus(bidObject)){
                    e.cancel = true;
                    e.setCancelMessage(ResManager.loadKDString("项目已经开始进行，不能反审核。", "SouBidUnAuditOp_0", "scm-sou-opplugin", new Object[0]));
                    return;
                }
                String bidStatus = bidObject.getString("bidstatus");
                // This check runs only after the registration test passes, and both failures give
                // the same message.
                if(!(BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) 
                        || BidStatusEnum.DEADLINE.getVal().equals(bidStatus))){
                    e.cancel = true;
                    e.setCancelMessage(ResManager.loadKDString("项目已经开始进行，不能反审核。", "SouBidUnAuditOp_0", "scm-sou-opplugin", new Object[0]));
                    return;
                }
                // 清空报名时间及报名数量
                bidObject.set("enrolldate", null);
                bidObject.set("enrollnum", null);
                // 清空供应商参与状态
                clearSupEntryStatus(bidObject);
            }
            // Cleared for every bill that reaches this point, whether or not it had supplier
            // statuses.
            bidObject.set("bidstatus", null);
        }
    }

    /**
     * 供应商参与状态是否全部为空
     */
    private boolean isSupEntryStatusNull(final DynamicObject bidObject) {
        DynamicObjectCollection supEntrys = bidObject
                .getDynamicObjectCollection("supquoentry");
        for (DynamicObject supEntry : supEntrys) {
            String supEntryStatus = supEntry.getString("supentrystatus");
            if (supEntryStatus != null && supEntryStatus.trim().length() > 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 报名分录的供应商参与状态是否都是初始态
     */
    private boolean isOnlyEnrollInitStatus(DynamicObject bidObject) {
        String checkType = bidObject.getString("checktype");
        // Example: checktype "3" expects BEENEXAMINED; any other value, including null, expects
        // BEEXAMINING.
        String initStatus = "3".equals(checkType)?SupBidStatusEnum.BEENEXAMINED.getVal():SupBidStatusEnum.BEEXAMINING.getVal();
        DynamicObjectCollection supEntrys = bidObject.getDynamicObjectCollection("supquoentry");
        for(DynamicObject supEntry:supEntrys){
            String supEntryStatus = supEntry.getString("supentrystatus");
            // Blank statuses are ignored, so a mix of blanks and the initial status still passes,
            // while a single other status fails.
            if (supEntryStatus != null && supEntryStatus.trim().length() > 0 && !initStatus.equals(supEntryStatus)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 清空供应商参与状态
     */
    private void clearSupEntryStatus(final DynamicObject bidObject) {
        DynamicObjectCollection supEntrys = bidObject
                .getDynamicObjectCollection("supquoentry");
        for (DynamicObject supEntry : supEntrys) {
            supEntry.set("supentrystatus", null);
        }
    }

    /**
     * 操作事务执行后事件
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#afterExecuteOperationTransaction(kd.bos.entity.plugin.args.AfterOperationArgs)
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        
        // The update is built from the entity name, the operation key, an empty string and all
        // data entities of the operation, then executed after the base handling.
        PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new BidBillFactory();
        PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(),
                e.getOperationKey(), "", e.getDataEntities());
        pmApplyStatusUpdate.execute();
    }

}
