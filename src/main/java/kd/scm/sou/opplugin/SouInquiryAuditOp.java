/*
 * Runs the inquiry audit operation: it loads the fields the later steps need, registers the audit
 * validator, and then acts before and after the transaction. Before the transaction, each valid
 * bill gets the current time as its bill date and the ENROLMENT business status. Its material rows
 * are back-filled and stamped with that status, and when supscope is "2" its supplier rows get a
 * deadline and the header turns. After an "audit" operation, each selected bill with supscope "2"
 * notifies the admin users of its suppliers' business partners. A first-round quote log is then
 * written for all selected bills, and the linked apply status is updated through an
 * InquiryFactory-made updater.
 */
package kd.scm.sou.opplugin;

import java.util.Date;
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.helper.pmapply.InquiryFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.opplugin.validator.SouInquiryAuditValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 询价单审核操作插件
 */
@SdkDeprecated
public class SouInquiryAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SouInquiryAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded into the data entities, so every header, supplier-entry,
        // material-entry and log-entry field read or written by the later handlers must appear in
        // this list.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("billno");
        fieldKeys.add("billdate");
        fieldKeys.add("org");
        fieldKeys.add("supscope");
        fieldKeys.add("entryentity.supplier");
        fieldKeys.add("entryentity.deadline");
        fieldKeys.add("entryentity.entrybizstatus");
        fieldKeys.add("entryentity.entryturns");
        fieldKeys.add("billstatus");
        fieldKeys.add("enddate");
        fieldKeys.add("entryentity");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcentryid");
        fieldKeys.add("materialentry.prbillid");
        fieldKeys.add("materialentry.prentryid");
        fieldKeys.add("datefrom");
        fieldKeys.add("dateto");
        fieldKeys.add("delidate");

        fieldKeys.add("entrylog");
        fieldKeys.add("entrylog.turns_log");
        fieldKeys.add("entrylog.handler");
        fieldKeys.add("entrylog.handletime");
        fieldKeys.add("entrylog.note_log");
        fieldKeys.add("entrylog.seq");
        fieldKeys.add("entrylog.logdeadline");
        fieldKeys.add("entrylog.entrylogscope");


        fieldKeys.add("turns");
        fieldKeys.add("person");
        fieldKeys.add("operator");
        fieldKeys.add("creator");
        fieldKeys.add("entryentity.entryturns");
        fieldKeys.add("entryentity.entrycount");
        fieldKeys.add("materialentry.entrybizstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed the validators are changed, so bills rejected by
        // SouInquiryAuditValidator keep their date and status.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            final DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 更改单据日期
            dynamicObject.set("billdate", TimeServiceHelper.now());
            // The header status is set before the row loop because each material row copies it on
            // the following lines.
            dynamicObject.set("bizstatus", BizStatusEnum.ENROLMENT.getVal());
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            for(DynamicObject row:materialentry){
                String srcBillId = row.getString("srcbillid");
                String srcEntryId = row.getString("srcentryid");
                // If either of the two apply-link ids is empty, both are overwritten with the
                // source ids. For example, a row with prbillid filled but prentryid empty gets
                // both values replaced by srcbillid and srcentryid.
                if(row.getString("prbillid").isEmpty() || row.getString("prentryid").isEmpty()){
                    row.set("prbillid",srcBillId);
                    row.set("prentryid",srcEntryId);
                }

                row.set("entrybizstatus",dynamicObject.getString("bizstatus"));
            }

            DynamicObjectCollection supplierEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            // The supplier rows are touched only when the entry exists and supscope is exactly
            // "2"; both entryturns and entrycount receive the header turns value.
            if (supplierEntry != null && "2".equals(dynamicObject.getString("supscope"))) {
                Date endDate = dynamicObject.getDate("enddate");
                // endDate is read once per bill and handed unchanged to every supplier row, even
                // when it is null.
                supplierEntry.forEach(supplierRow -> {
                    InquirySupParticipateUtils.setSupEntryDeadLine(supplierRow, endDate);
                    supplierRow.set("entryturns", dynamicObject.getString("turns"));
                    supplierRow.set("entrycount",dynamicObject.getString("turns"));
                });
            }
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();

        // The operation key is matched without regard to case; any other key makes this handler do
        // nothing.
        if ("audit".equalsIgnoreCase(operationKey)) {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            // objs collects every selected bill, whatever its supscope, so the turn log below
            // covers the whole selection.
            DynamicObject[] objs = new DynamicObject[selectedRows.size()];
            int index = 0;
            for (ExtendedDataEntity extendedDataEntity : selectedRows) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                objs[index++] = dataEntity;
                String supscope = dataEntity.getString("supscope");
                if ("2".equalsIgnoreCase(supscope)) {
                    // 发送消息
                    DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                    // A set is used so each business partner is notified once per bill. For
                    // example, three supplier rows from two partners give two ids, and rows with
                    // no supplier are skipped.
                    Set<Long> bizPartnerPks = new HashSet<>();
                    for (DynamicObject row : entryCol) {
                        if (row.getDynamicObject("supplier") != null) {
                            bizPartnerPks.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
                        }
                    }
                    beforeSendMessage(bizPartnerPks, dataEntity);
                }
            }
            // Runs after the per-bill messages, once for the whole array, labelled with the
            // localized first-round text.
            InquiryUtil.logTurnsQuote(objs, ResManager.loadKDString("首轮", "SouInquiryAuditOp_3", "scm-sou-opplugin", new Object[0]));

            PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new InquiryFactory();
            // Unlike the loop above, the updater receives e.getDataEntities() rather than the
            // selected rows, along with the entity name, the operation key and "A".
            PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(), e.getOperationKey(), "A", e.getDataEntities());
            pmApplyStatusUpdate.execute();

        }
    }

    /**
     * Builds and sends one notification for a bill. It resolves admin supplier user ids for the
     * given partners and returns without sending when there are none. It then assembles the text
     * from the org name, the bill number and two localized phrases, and puts a desktop link, a
     * mobile link, the sender and the title into the parameter map passed to SouSendMessageUtil.
     */
    private void beforeSendMessage(Set<Long> bizPartnerPks, DynamicObject dataEntity) {

        List<Long> adminPks = BizPartnerUtil.getAdminSupUserIdsByBizPartner(bizPartnerPks);
        if (adminPks.isEmpty()) {
            return;
        }

        StringBuilder content = new StringBuilder();
        content.append(dataEntity.getDynamicObject("org").getString("name")).
                append(ResManager.loadKDString("通知：你有询价单", "SouInquiryAuditOp_1", "scm-sou-opplugin", new Object[0])).
                append(dataEntity.getString("billno")).
                append(ResManager.loadKDString("待报价，请处理。", "SouInquiryAuditOp_2", "scm-sou-opplugin", new Object[0]));
        StringBuilder mobUrl = new StringBuilder();
        // The mobile link is the domain context URL plus the quo_inquiry form, the bill pk and
        // type=report, with accountId appended only when the request context has one. For example,
        // pk 100 and account 9 give
        // ".../index.html?formId=quo_inquiry&pkId=100&type=report&accountId=9".
        String domainContextUrl = UrlService.getDomainContextUrl();
        mobUrl.append(domainContextUrl)
                .append("/index.html?formId=quo_inquiry&pkId=")
                .append(dataEntity.getPkValue())
                .append("&type=report");

        String accountId = RequestContext.get().getAccountId();
        if (accountId != null) {
            mobUrl.append('&').append("accountId=").append(accountId);
        }

        Map<String, String> msgParams = new HashMap<>();
        DynamicObject person = dataEntity.getDynamicObject("person");
        // The sender is the bill's person when set; otherwise the creator is used.
        if (person != null) {
            msgParams.put("senderId", String.valueOf(person.getPkValue()));
            msgParams.put("senderName", person.getString("name"));
        } else {
            DynamicObject creator = dataEntity.getDynamicObject("creator");
            msgParams.put("senderId", String.valueOf(creator.getPkValue()));
            msgParams.put("senderName", creator.getString("name"));
        }
        msgParams.put("title", ResManager.loadKDString("询价单已生效，请及时报价。", "SouInquiryAuditOp_0", "scm-sou-opplugin", new Object[0]));
        msgParams.put("content", content.toString());
        msgParams.put("toMob", "true");
        msgParams.put("hasBizDataId", "false");
        // The desktop link is built from the client URL and the bill's "id" field, not from
        // getPkValue as the mobile link is.
        msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl()).append("?formId=")
                .append("quo_inquiry")
                .append("&pkId=").append(dataEntity.getLong("id")).toString());
        msgParams.put("mobContentUrl", mobUrl.toString());

        SouSendMessageUtil.sendMessage(bizPartnerPks, adminPks, msgParams);

    }

    /**
     * Registers SouInquiryAuditValidator, which decides which bills reach getValidExtDataEntities.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquiryAuditValidator());
    }

}
