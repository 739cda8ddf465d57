/*
 * Audits bid bills. Before the transaction it stamps the bill date, moves the bill to the
 * enrolment status, enrols the supplier rows when registration is skipped, and fills missing
 * request ids from the source ids. After an audit operation it notifies the users of participating
 * suppliers for bills whose biztype is 2. When ApiConfigUtil.hasCQScmConfig reports true, it also
 * hands the bills to a status updater built by BidBillFactory. onPreparePropertys loads the fields
 * these steps read, and SouBidAuditValidator is registered to check the bills.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.helper.pmapply.BidBillFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.opplugin.validator.SouBidAuditValidator;

/**
 * 竞价单 审核
 *
 */
public class SouBidAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SouBidAuditOp.class);

    /**
     * 向操作对象填充属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // The supquoentry fields are needed by enroll and by the recipient step, while person and
        // creator supply the message sender.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("billno");
        fieldKeys.add("billdate");
        fieldKeys.add("org");
        fieldKeys.add("bidnumber");
        fieldKeys.add("delidate1");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcentryid");
        fieldKeys.add("prbillid");
        fieldKeys.add("prentryid");
        fieldKeys.add("resultdate");
        //报名时间
        fieldKeys.add("enrolldate");
        fieldKeys.add("supquoentry.entrysupplier");
        fieldKeys.add("person");
        fieldKeys.add("creator");
        fieldKeys.add("enrollnum");
        fieldKeys.add("checktype");
        fieldKeys.add("skipregistration");
        fieldKeys.add("supentrystatus");
    }

    /**
     * 事务前处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed validation are changed here.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            dynamicObject.set("billdate", TimeServiceHelper.now());
            dynamicObject.set("bidstatus", BidStatusEnum.ENROLMENT.getVal());
            //免报名时自动为单据上的供应商报名
            boolean skipregistration = dynamicObject.getBoolean("skipregistration");
            // enroll runs before the request-id fill and touches only the header and the supplier
            // rows.
            if (skipregistration) {
                enroll(dynamicObject);
            }
            //未填写申请单信息时，以源单信息填充
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                String srcBillId = row.getString("srcbillid");
                String srcEntryId = row.getString("srcentryid");
                // If either request id is empty, both are replaced with the source pair, so
                // prbillid and prentryid stay a matching pair.
                if (row.getString("prbillid").isEmpty() || row.getString("prentryid").isEmpty()) {
                    row.set("prbillid", srcBillId);
                    row.set("prentryid", srcEntryId);
                }
            }
        }
    }

    /**
     * 生效后逻辑处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //如果操作为生效，则发送信息
        String operationKey = e.getOperationKey();
        // Messages and status updates are sent only for the audit key, compared without regard to
        // case.
        if ("audit".equalsIgnoreCase(operationKey)) {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            for (ExtendedDataEntity extendedDataEntity : selectedRows) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                //供应商参与的
                String supscope = dataEntity.getString("biztype");
                // biztype 2 marks supplier-participated bills; other bills get no message but
                // still reach the status update below.
                if ("2".equalsIgnoreCase(supscope)) {

                    DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("supquoentry");
                    // A set, so a supplier listed on several rows is notified once.
                    Set<Long> bizPartnerPks = new HashSet<>();
                    //prepare bizPartnerPk
                    for (DynamicObject row : entryCol) {
                        bizPartnerPks.add(row.getDynamicObject("entrysupplier")
                        		.getLong("bizpartner_id"));
                    }
                    beforeSendMessage(bizPartnerPks, dataEntity);
                }
            }
            // This runs once for the whole batch with all data entities, not once per bill.
            if (ApiConfigUtil.hasCQScmConfig()) {
                PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new BidBillFactory();
                PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(), operationKey, "A", e.getDataEntities());
                pmApplyStatusUpdate.execute();
            }
        }
    }

    /**
     * 免报名流程下的单据生效
     */
    private void enroll(DynamicObject bidbill) {
        bidbill.set("enrolldate", TimeServiceHelper.now());
        DynamicObjectCollection entryCol = bidbill.getDynamicObjectCollection("supquoentry");

        // enrollnum is re-read from the bill before each increment, so it ends at its old value
        // plus the row count: null with 3 rows gives 3, and 2 with 3 rows gives 5.
        int enrollnum = 0;
        for (DynamicObject row : entryCol) {
            if (bidbill.get("enrollnum") != null) {
                enrollnum = bidbill.getInt("enrollnum");
            }
            bidbill.set("enrollnum", enrollnum + 1);
            String checkType = bidbill.getString("checktype");
            // Check type 3 puts each row straight into BEENEXAMINED; any other value leaves rows
            // at BEEXAMINING.
            if (checkType.equals("3")) {
                row.set("supentrystatus", SupBidStatusEnum.BEENEXAMINED);
            } else {
                row.set("supentrystatus", SupBidStatusEnum.BEEXAMINING);
            }
        }
    }


    /**
     * 发送信息准备
     */
    private void beforeSendMessage(Set<Long> bizPartnerPks, DynamicObject dataEntity) {

        List<Long> userPks = BizPartnerUtil.getSupUserIdsByBizPartner(bizPartnerPks);
        // Nothing is sent when the suppliers have no users.
        if (!userPks.isEmpty()) {
            // 符合条件的供应商发送消息
            StringBuilder content = new StringBuilder();
            // The content is the org name, the notice text, the bill number and the closing text,
            // in that order.
            content.append(dataEntity.getDynamicObject("org").getString("name")).append(ResManager.loadKDString("通知：你有竞价单",
                    "SouBidAuditOp_1", "scm-sou-opplugin",
                    new Object[0])).append(dataEntity.getString("billno")).append(ResManager.loadKDString("待竞价，请处理。", "SouBidAuditOp_2",
                    "scm-sou-opplugin", new Object[0]));

            Long id = dataEntity.getLong("id");
            String domainContextUrl = UrlService.getDomainContextUrl();
            StringBuilder mobUrl = new StringBuilder();

            // The mobile link opens quo_bidbill in report mode and appends accountId only when the
            // request context has one.
            String accountId = RequestContext.get().getAccountId();
            mobUrl.append(domainContextUrl);
            mobUrl.append("/index.html?formId=").append("quo_bidbill").append("&pkId=").append(dataEntity.getPkValue()).append("&type=report");
            if (accountId != null) {
                mobUrl.append('&').append("accountId=").append(accountId);
            }

            //MessageInfo的参数设置
            Map<String, String> msgParams = new HashMap<>();
            DynamicObject person = dataEntity.getDynamicObject("person");
            // The sender is the bill's person when set, otherwise its creator.
            if (person != null) {
                msgParams.put("senderId", String.valueOf(person.getPkValue()));
                msgParams.put("senderName", person.getString("name"));
            } else {
                DynamicObject creator = dataEntity.getDynamicObject("creator");

                msgParams.put("senderId", String.valueOf(creator.getPkValue()));
                msgParams.put("senderName", creator.getString("name"));
            }
            msgParams.put("title", ResManager.loadKDString("竞价单已生效，请及时竞价。", "SouBidAuditOp_0",
                    "scm-sou-opplugin", new Object[0]));
            msgParams.put("content", content.toString());
            msgParams.put("toMob", "true");
            msgParams.put("hasBizDataId", "false");
            // The desktop link uses the client URL and the bill id, without report mode or account
            // id.
            msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl())
                    .append("?formId=").append("quo_bidbill").append("&pkId=").append(id).toString());
            msgParams.put("mobContentUrl", mobUrl.toString());

            SouSendMessageUtil.sendMessage(bizPartnerPks, userPks, msgParams);
        }
    }


    /**
     * 单据校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Its outcome decides which entities getValidExtDataEntities returns in the
        // before-transaction step.
        e.addValidator(new SouBidAuditValidator());
    }
}
