/*
 * Opens bids on inquiry bills. Before the transaction, each valid inquiry gets the opened business
 * status, the current user as opener and the current time as open date. Its material rows in
 * ENROLMENT or "F" status and its shown supplier rows in QUOTEDPRICE status move to the opened
 * state. The quotation bills found by the inquiries' bill numbers are then marked opened, saved
 * and passed with the inquiries to InquiryUtil.updateInquiryBill. When only one inquiry is opened
 * and its end date is unset or still ahead, the end date, the current round's supplier deadlines
 * and its round-log deadline become now. When the transaction begins, a lone inquiry's enddate is
 * copied onto the quo_quote bills of the same bill number and round.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.opplugin.validator.SouInquiryOpenBidValidator;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouInquiryOpenBidOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SouInquiryOpenBidOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The round (turns), round-log and supplier deadline fields are loaded for the single-bill
        // timing updates. The status fields are loaded so they can be switched to opened.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("bizstatus");
        fieldKeys.add("enddate");
        fieldKeys.add("opener");
        fieldKeys.add("opendate");
        fieldKeys.add("quotenum");
        fieldKeys.add("minsumamount");
        fieldKeys.add("minsupplier");
        fieldKeys.add("maxsumamount");
        fieldKeys.add("maxsupplier");
        fieldKeys.add("avgsumamount");
        fieldKeys.add("minuntaxamount");
        fieldKeys.add("maxuntaxsumamount");
        fieldKeys.add("avgsumuntaxamount");
        fieldKeys.add("minuntaxsupplier");
        fieldKeys.add("maxuntaxsupplier");
        fieldKeys.add("opentype");
        fieldKeys.add("entryentity.supentrystatus");
        fieldKeys.add("entryentity.quotedate");
        fieldKeys.add("entryentity.canshow");
        fieldKeys.add("entryentity.deadline");
        fieldKeys.add("entryentity.entryturns");
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("supquonum");
        fieldKeys.add("materialentry.srcentryid");
        fieldKeys.add("materialentry.entrybizstatus");
        fieldKeys.add("materialentry.id");
        fieldKeys.add("materialentry.validnum");
        fieldKeys.add("turns");
        fieldKeys.add("entrylog");
        fieldKeys.add("entrylog.turns_log");
        fieldKeys.add("entrylog.logdeadline");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquiryOpenBidValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 需要处理的报价单
        List<DynamicObject> needDealQuoQuteBill = new ArrayList<>(8);
        // Only a single-bill open touches quotation end dates. With several bills the list stays
        // empty and saveQuotationBills saves nothing.
        if (dataEntities.length == 1) {
            // 单张开标时，用询价单的截止时间更新对应轮次报价单的截止时间
            Date endDate = (Date)dataEntities[0].get("enddate");

            // Fills needDealQuoQuteBill with the quo_quote bills of this inquiry's number and
            // round, each already carrying the new enddate.
            updateQuotationDeadline(dataEntities[0], endDate, needDealQuoQuteBill);
        }
        saveQuotationBills(needDealQuoQuteBill);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only entities that passed SouInquiryOpenBidValidator are processed. The three lists are
        // filled in step so executePostOpeningOperations can match bill numbers, ids and entities.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 所有开标单单据编号
        List<String> inquiryBillNoList = new ArrayList<>(validExtDataEntities.size());
        // 各个开标单的id
        List<Long> pkIds = new ArrayList<>(validExtDataEntities.size());
        // 需要处理的开标单
        List<DynamicObject> needDealInquiryBill = new ArrayList<>(validExtDataEntities.size());
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            String billNo = extendedDataEntity.getBillNo();
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            pkIds.add(dynamicObject.getLong("id"));
            needDealInquiryBill.add(dynamicObject);
            inquiryBillNoList.add(billNo);
            // 设置业务状态为已开标
            dynamicObject.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
            dynamicObject.set("opener", RequestContext.get().getUserId());
            dynamicObject.set("opendate", TimeServiceHelper.now());
            DynamicObjectCollection supplierColl = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            // 供应商业务状态
            DataEntityPropertyCollection dataEntityPropertyCollection =
                supplierColl.getDynamicObjectType().getProperties();
            // The property handle is taken once per bill and reused by updateSupplierEntryStatus
            // for getValueFast reads on every supplier row.
            DynamicProperty supEntryStatus = dataEntityPropertyCollection.get("supentrystatus");
            // 物料业务状态
            for (DynamicObject row : materialentry) {
                String entrybizstatus = row.getString("entrybizstatus");

                // Rows in any other status keep it. Only ENROLMENT rows and rows holding the
                // literal "F" become opened.
                if (!BizStatusEnum.ENROLMENT.getVal().equals(entrybizstatus) && !"F".equals(entrybizstatus)) {
                    continue;
                }
                row.set("entrybizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
            }

            // This tests the count of valid entities, so timing is adjusted only when exactly one
            // bill passed validation.
            if (validExtDataEntities.size() == 1) {
                // 单张开标时，更新询价单的截至时间和参与供应商的截至时间
                handleSingleInquiryTiming(extendedDataEntity, dynamicObject, supplierColl);
            }
            // 遍历显示的供应商行数据，将业务状态为已报价的更新为已开标。
            updateSupplierEntryStatus(supplierColl, supEntryStatus);
        }
        // Skipped when no entity passed validation, so no quotation lookup runs on an empty list.
        if (!inquiryBillNoList.isEmpty()) {
            executePostOpeningOperations(inquiryBillNoList, pkIds, needDealInquiryBill);
        }
    }

    /**
     * 处理单个询价单的时间设置
     */
    private void handleSingleInquiryTiming(ExtendedDataEntity extendedDataEntity, DynamicObject dynamicObject,
        DynamicObjectCollection supplierColl) {
        // An end date already in the past is left unchanged. For example, an enddate of tomorrow
        // is replaced by now and the current round's deadlines follow it, while an enddate of
        // yesterday changes nothing.
        Object endDate = dynamicObject.get("enddate");
        Date now = TimeServiceHelper.now();
        // 结束时间为空或者当前时间小于结束时间，更新结束时间
        if (endDate == null || now.before((Date)endDate)) {
            // The round is turned into text so it can be compared with the entryturns and
            // turns_log strings. String.valueOf turns a null round into "null", which then matches
            // no row that has a real round.
            String turns = String.valueOf(extendedDataEntity.getValue("turns"));
            extendedDataEntity.setValue("enddate", now);

            // 更新供应商的参与报价截至时间
            updateSupplierDeadline(supplierColl, now, turns);
            // 更新询价单报价轮次次记录的截至时间
            updateInquiryQuotationEntryDeadline(dynamicObject, now, turns);
        }
    }

    private void updateInquiryQuotationEntryDeadline(DynamicObject dataEntity, Date endDate, String turns) {

        DynamicObjectCollection entrylog = dataEntity.getDynamicObjectCollection("entrylog");

        for (DynamicObject entry : entrylog) {
            // Only round-log rows of the current round get the new deadline.
            if (turns != null && turns.equals(entry.getString("turns_log"))) {
                entry.set("logdeadline", endDate);
            }
        }
    }

    private void updateQuotationDeadline(DynamicObject inquiry, Date endDate,
        List<DynamicObject> needDealQuoQuteBill) {
        // The same String.valueOf conversion is used here, so the filter compares the round as
        // text in the same way as the supplier and round-log updates.
        String turns = String.valueOf(inquiry.get("turns"));
        QFilter qFilter = new QFilter("inquiryno", "=", inquiry.getString("billno")).and(
            new QFilter("turns", "=", turns));
        DynamicObject[] quoQuotes =
            BusinessDataServiceHelper.load("quo_quote", "id,enddate", new QFilter[] {qFilter});
        for (DynamicObject quoQuote : quoQuotes) {
            quoQuote.set("enddate", endDate);
            needDealQuoQuteBill.add(quoQuote);
        }
    }

    private void updateSupplierDeadline(DynamicObjectCollection supplierColl, Date now, String turns) {
        for (DynamicObject supplierRow : supplierColl) {
            // turns is never null here because String.valueOf always returns a string.
            if (turns.equals(supplierRow.getString("entryturns"))) {
                supplierRow.set("deadline", now);
            }
        }
    }

    /**
     * 更新供应商业务状态
     */
    private void updateSupplierEntryStatus(DynamicObjectCollection supplierColl, DynamicProperty supEntryStatus) {
        for (DynamicObject supplierRow : supplierColl) {
            // Supplier rows not shown according to InquirySupParticipateUtils.isShowSelect keep
            // their status.
            if (!InquirySupParticipateUtils.isShowSelect(supplierRow)) {
                continue;
            }
            Object supplierEntryStatus = supEntryStatus.getValueFast(supplierRow);
            // toString is called directly, so every shown supplier row must hold a non-null
            // supentrystatus.
            if (SupInquiryStatusEnum.QUOTEDPRICE.getVal().equals(supplierEntryStatus.toString())) {
                supplierRow.set("supentrystatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
            }
        }
    }

    private void saveQuotationBills(List<DynamicObject> needDealQuoQuteBill) {
        // With an empty list no save call is made.
        if (!needDealQuoQuteBill.isEmpty()) {
            SaveServiceHelper.save(needDealQuoQuteBill.toArray(new DynamicObject[0]));
        }
    }

    private void executePostOpeningOperations(List<String> inquiryBillNoList, List<Long> pkIds,
        List<DynamicObject> needDealInquiryBill) {
        log.info("定时任务执行中: {}", pkIds);
        // The same quotation array is first marked opened and saved, then handed to
        // updateInquiryBill together with the inquiries.
        DynamicObject[] quoteBillObjs = InquiryUtil.getQuoteBillByInquiryBillNo(inquiryBillNoList);
        updateQuoteBill(quoteBillObjs, pkIds);
        InquiryUtil.updateInquiryBill(needDealInquiryBill.toArray(new DynamicObject[0]), quoteBillObjs);
    }

    /**
     * 更新报价单业务状态为已开标
     */
    private void updateQuoteBill(DynamicObject[] quoteBillObjs, List<Long> pkIds) {
        // Returning early here also keeps the save below from indexing quoteBillObjs[0] on an
        // empty array.
        if (quoteBillObjs.length == 0) {
            return;
        }
        for (DynamicObject quoteBill : quoteBillObjs) {
            quoteBill.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
        }
        log.info("定时任务执行中,处理报价单数据" + pkIds);
        // The first bill's type is used to save the whole array, so all the loaded quotation bills
        // must share one entity type.
        SaveServiceHelper.save(quoteBillObjs[0].getDynamicObjectType(), quoteBillObjs);
    }

    @Override
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        // writeLog defaults to "true". Only the exact string "false" disables the operation log,
        // and any other value enables it before the metadata reaches the base setContext.
        if ("false".equals(option.getVariableValue("writeLog", "true"))) {
            operateMeta.put("logEnable", false);
        }
        else {
            operateMeta.put("logEnable", true);
        }
        super.setContext(billEntityType, operateMeta, option);
    }
}
