/*
 * Opens bidding on a bid project. SouBidStartValidator is registered, and
 * beforeExecuteOperationTransaction walks the valid bills using fields loaded in
 * onPreparePropertys. The operation is cancelled for a bill whose status is END, CONFIRMED,
 * BIDDING or EVALUATING, for a paused bill whose checktype is not "3", or for a bill whose
 * opendate is still in the future. It is also cancelled when countEnrollSupplier finds fewer
 * qualifying suppliers than bidnumber. Otherwise the bill gets pausestarttime or opendate stamped
 * with the current time, and examined suppliers who owe a deposit become REFUSEDEPOSIT. setContext
 * switches operation logging from the writeLog option.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.sou.opplugin.validator.SouBidStartValidator;

/**
 * 开标操作插件
 */
public class SouBidStartOp extends AbstractOperationServicePlugIn {

    /**
     * 属性预处理事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field read by beforeExecuteOperationTransaction and countEnrollSupplier must be
        // listed here, or it is not loaded for the operation.
        e.getFieldKeys().add("bidstatus"); // 状态
        e.getFieldKeys().add("checktype"); // 资审类型
        e.getFieldKeys().add("cashdeposit"); // 保证金
        e.getFieldKeys().add("opendate"); // 开标日期
        e.getFieldKeys().add("bidnumber"); // 有效投标数
        e.getFieldKeys().add("enrollnum"); // 报名数量
        e.getFieldKeys().add("pausetime"); // 暂停时长
        e.getFieldKeys().add("pausestarttime"); // 开始暂停时间
        e.getFieldKeys().add("supquoentry.entrysupplier"); // 供应商引用
        e.getFieldKeys().add("supquoentry.supentrystatus"); // 参与状态
        e.getFieldKeys().add("supquoentry.suppaydate"); // 交保证金时间
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // beforeExecuteOperationTransaction reads only getValidExtDataEntities, so bills this
        // validator rejects are not processed there.
        e.addValidator(new SouBidStartValidator());
    }

    /**
     * 操作事务性开始前事件
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#beforeExecuteOperationTransaction(kd.bos.entity.plugin.args.BeforeOperationArgs)
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> dataEntity = e.getValidExtDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntity) {
            DynamicObject obj = extDataEntity.getDataEntity();
            String bidStatus = obj.getString("bidstatus");
            int bidNum = obj.getInt("bidnumber");
            // Only one branch of this chain applies per bill. The supplier count is checked only
            // for a bill in none of the listed statuses whose opendate is null or not later than
            // now.
            if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.END.getVal())) {
                e.cancel = true;
            } else if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.CONFIRMED.getVal())) {
                e.cancel = true;
            } else if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                e.cancel = true;
            } else if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
                e.cancel = true;
            } else if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                // 已暂停时,资审类型不为3则阻止开标
                if (!obj.getString("checktype").equals("3")) {
                    // The supplier count check in the last branch never runs for paused bills;
                    // only checktype decides for them.
                    e.cancel = true;
                }
            } else if (obj.getDate("opendate") != null && obj.getDate("opendate").after(new Date())) {
                e.cancel = true;
            } else {
                StringBuffer strBuffer = new StringBuffer();
                // Example: with bidnumber 3, two counted suppliers give 2 < 3 and the operation is
                // cancelled; three or more let it continue.
                int supplierCount = this.countEnrollSupplier(obj, strBuffer);
                if (supplierCount < bidNum) {
                    e.cancel = true;
                }
            }
            // A cancellation stops the loop at once. Later bills are not processed, while bills
            // handled in earlier iterations keep the dates and statuses already set on them.
            if (e.cancel) {
                return;
            }
            // 招标状态为已暂停则将开始暂停时间修改为当前日期,否则开标日期设置为当前日期
            if ((bidStatus != null) && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                // For a paused bill opendate is left as it was; only the pause start moves to the
                // current time.
                obj.set("pausestarttime", TimeServiceHelper.now());
            } else {
                obj.set("opendate", TimeServiceHelper.now());
            }
            // 供应商报价分录
            DynamicObjectCollection supQuoEntryCol = obj.getDynamicObjectCollection("supquoentry");
            BigDecimal cashdeposit = obj.getBigDecimal("cashdeposit");
            // Only entries in BEENEXAMINED are touched, and the header cashdeposit applies to
            // every entry of the bill.
            for (DynamicObject supQuoEntry : supQuoEntryCol) {
                if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supQuoEntry.getString("supentrystatus"))) {
                    // 交保证金时间为空,且保证金大于0时,参与状态修改为未交保证金
                    Date suppaydate = supQuoEntry.getDate("suppaydate");
                    // A compareTo result below zero means the deposit is above zero. For example,
                    // cashdeposit 500 with no suppaydate turns a BEENEXAMINED entry into
                    // REFUSEDEPOSIT, while cashdeposit 0 leaves it unchanged.
                    if (null == suppaydate && BigDecimal.ZERO.compareTo(cashdeposit) < 0) {
                        supQuoEntry.set("supentrystatus", SupBidStatusEnum.REFUSEDEPOSIT.getVal());
                    }
                }
            }
        }
    }

    /**
     * 统计满足开标条件的报名供应商数量
     */
    private int countEnrollSupplier(final DynamicObject bidObj, final StringBuffer strBuffer) {
        // The count is decided per entry by checktype and by whether cashdeposit is zero. For
        // entries that do not count, a message line is appended to strBuffer, though some statuses
        // neither count nor add a line. Example: checktype "2", deposit 100, and entries
        // RECEIPTDEPOSIT, BEENEXAMINED with suppaydate and BEENEXAMINED without it give 2, plus
        // one SouBidStartOp_2 line.
        int supplierCount = 0;
        String supentrystatus = "";
        Date suppaydate = null;
        DynamicObjectCollection supquoentryCol = bidObj.getDynamicObjectCollection("supquoentry");
        String checktype = bidObj.getString("checktype");
        BigDecimal cashdeposit = bidObj.getBigDecimal("cashdeposit");
        for (DynamicObject dynamicObject : supquoentryCol) {// 供应商报价分录
            supentrystatus = dynamicObject.getString("supentrystatus");
            suppaydate = dynamicObject.getDate("suppaydate");
            if ("1".equals(checktype)) {// 资审类型为1
                // With checktype "1" and no deposit only BEENEXAMINED counts. With a deposit only
                // RECEIPTDEPOSIT counts, so an examined supplier who has not paid is reported
                // instead.
                if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {// 保证金==0
                    if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {// 已资审
                        supplierCount++;
                    } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {// 资审未通过
                        strBuffer.append(ResManager.loadKDString("资审未通过", "SouBidStartOp_0", "scm-sou-opplugin",
                            new Object[0])).append('\n');
                    } else {
                        strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                            new Object[0])).append('\n');
                    }
                } else {
                    if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {// 已交保证金
                        supplierCount++;
                    } else if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {// 已资审
                        strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2", "scm-sou-opplugin",
                            new Object[0])).append('\n');
                    } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {// 资审未通过
                        strBuffer.append(ResManager.loadKDString("资审未通过", "SouBidStartOp_0", "scm-sou-opplugin",
                            new Object[0])).append('\n');
                    } else {
                        strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                            new Object[0])).append('\n');
                    }
                }
            } else {// 其他资审类型
                if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {// 保证金==0
                    // Checktype "3" with no deposit counts only BEENEXAMINED and reports nothing
                    // for other statuses. Any other non-"1" type also counts BEEXAMINING.
                    if ("3".equals(checktype)) {
                        if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {// 已资审
                            supplierCount++;
                        }
                    } else {
                        if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {// 资审中或者已资审
                            supplierCount++;
                        } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {// 资审未通过
                            strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                        }
                    }
                } else {
                    if ("3".equals(checktype)) {
                        // Under checktype "3" with a deposit, HAVEREFUSED and other statuses add
                        // no message and are not counted.
                        if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {// 已交保证金
                            supplierCount++;
                        } else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {// 标识资审中或者已资审
                            strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                        }
                    } else {
                        // An examined supplier counts here whenever suppaydate is set, even if the
                        // status was never moved to RECEIPTDEPOSIT.
                        if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)
                                || (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate != null)) {// 已交保证金或者资审通过且交保证金时间不为空
                            supplierCount++;
                        } else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate == null)) {// 资审中或者资审通过且交保证金时间为空
                            strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                        } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {// 资审未通过
                            strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                        }
                    }
                }
            }
        }
        return supplierCount;
    }

    /**
     * 操作事务执行后事件
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#afterExecuteOperationTransaction(kd.bos.entity.plugin.args.AfterOperationArgs)
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * 根据writeLog参数设置是否记录操作日志
     */
    @Override
    public void setContext(MainEntityType billEntityType,
    		Map<String, Object> operateMeta,
    		OperateOption option)
    {
        // getVariableValue falls back to "true" when writeLog is absent, so only the exact string
        // "false" disables the log.
        if("false".equals(option.getVariableValue("writeLog", "true")))
        {
            operateMeta.put("logEnable", false);
        }else
        {
            operateMeta.put("logEnable", true);
        }
        // logEnable is put into operateMeta before the base setContext is called, so the base
        // class receives the chosen value.
        super.setContext(billEntityType,operateMeta,option);
    }


}
