/*
 * Prepares the submit of a bid project. onPreparePropertys loads status, dates, creator,
 * organisation and supplier-entry fields, and onAddValidators registers SouBidSubmitValidator.
 * beforeExecuteOperationTransaction then normalises pushresult on every bill in the request.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.sou.opplugin.validator.SouBidSubmitValidator;

/**
 * 招标项目提交操作插件
 */
public class SouBidSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 属性预处理事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Each key added to this list is loaded for the operation's bills. The supplier name and
        // org name are reached through their reference fields.
        List<String> fieldKeys = e.getFieldKeys();
        // 招标状态
        fieldKeys.add("bidstatus");
        // 业务类型
        fieldKeys.add("biztype");
        // 是否审批
        fieldKeys.add("checkperm");
        // 单据日期
        fieldKeys.add("billdate");
        // 报名截止日期
        fieldKeys.add("enrolldate");
        // 有效投标数
        fieldKeys.add("bidnumber");
        // 投标截止日期
        fieldKeys.add("delidate1");
        // 开标日期
        fieldKeys.add("resultdate");
        // 报价明细供应商
        fieldKeys.add("supquoentry.entrysupplier");
        // 供应商参与状态
        fieldKeys.add("supquoentry.supentrystatus");
        // 创建人
        fieldKeys.add("creator");
        // 创建人主键
        fieldKeys.add("creator_id");
        // 创建时间
        fieldKeys.add("createtime");
        // 单据日期
        fieldKeys.add("billdate");
        // This writes to the same list as fieldKeys, since both come from e.getFieldKeys().
        e.getFieldKeys().add("modifytime");
        // 供应商名称
        fieldKeys.add("supquoentry.entrysupplier.name");
        fieldKeys.add("supquoentry.entrysupplier_id");
        fieldKeys.add("org_id");
        fieldKeys.add("org.name");
        fieldKeys.add("pushresult");

        // 是否免报名
        fieldKeys.add("skipregistration");

    }

    /**
     * 操作事务性开始前事件
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#beforeExecuteOperationTransaction(kd.bos.entity.plugin.args.BeforeOperationArgs)
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // Any value other than "1", including null or empty, is reset to "0", so after this
            // loop pushresult holds only "1" or "0".
            String pushresult = bill.getString("pushresult");
            if (!"1".equals(pushresult)) {
                bill.set("pushresult", "0");
            }
        }
    }

    /**
     * 添加操作校验器
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouBidSubmitValidator());
    }

}
