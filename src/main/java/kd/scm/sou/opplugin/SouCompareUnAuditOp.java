/*
 * Handles unaudit of compare bills. Before the transaction, it cancels the whole operation when
 * any entry already carries a pobillno or pcbillno, and it lists those numbers in the message.
 * After the transaction, and only for the "unaudit" key, it indexes compare entries by source
 * entry id and reads the source entry ids of the linked quote bills. A helper then updates the
 * quote rows and returns adoption statuses. Next, the linked inquiry bills are reopened: the
 * header is set back to opened-the-bid, and the entries and supplier lines are rewritten before
 * the bills are saved. When that save succeeds and the integration settings match, a factory-built
 * updater pushes a status message.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.helper.pmapply.CompareFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.InquiryBizStatusSwitchHelper;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.scm.sou.opplugin.validator.SouCompareValidator;

/**
 * @Description 比价单反审核操作
 * 
 */

public class SouCompareUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("inquiryno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.supplier");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.price");
        e.getFieldKeys().add("materialentry.taxprice");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.pcbillno");
        e.getFieldKeys().add("materialentry.prentryid");
        e.getFieldKeys().add("materialentry.prbillid");
        e.getFieldKeys().add("materialentry.note");
        e.getFieldKeys().add("materialentry.taxrateid");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("isupdateasinfo");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // One builder collects numbers across every valid bill, so later bills see the numbers
        // added for earlier ones, both in the duplicate check and in the message.
        final StringBuilder entryResult = new StringBuilder();
        for (final ExtendedDataEntity extDataEntity : validExtDataEntities) {
            final DynamicObject obj = extDataEntity.getDataEntity();
            final DynamicObjectCollection materialCol = obj.getDynamicObjectCollection("materialentry");
            for (final DynamicObject entry : materialCol) {
                final String poBillno = entry.getString("pobillno");
                final String pcbillno = entry.getString("pcbillno");
                // Blank or whitespace-only numbers are ignored, and a number already present as a
                // substring of the builder is not added again. Po numbers are followed by a
                // newline and pc numbers by a space.
                if (poBillno != null && !poBillno.trim().isEmpty()
                    && !entryResult.toString().contains(poBillno)) {
                    entryResult.append(poBillno).append('\n');
                }
                if (pcbillno != null && !pcbillno.trim().isEmpty()
                    && !entryResult.toString().contains(pcbillno)) {
                    entryResult.append(pcbillno).append(' ');
                }
            }
            // Setting cancel stops the operation for all bills, not just this one; the message is
            // formatted again for each later bill while the builder is non-empty.
            if (!entryResult.toString().isEmpty()) {
                e.cancel = true;
                e.setCancelMessage(String.format(
                    ResManager.loadKDString("已经生成单据，%1$s不能反审核。", "SouCompareUnAuditOp_0", "scm-sou-opplugin", new Object[0]),
                    entryResult));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        final String operationKey = e.getOperationKey();
        final DynamicObject[] compareBillObs = e.getDataEntities();
        // Only the "unaudit" key triggers the write-back; any other key bound to this plugin does
        // nothing after the transaction.
        if (operationKey.equals("unaudit")) {

            final List<String> inquiryBillNoList = new ArrayList<>();
            // Groups source entry id strings by source bill id string; a blank bill id still
            // becomes a key.
            final Map<String, List<Object>> quoteBillMap = new HashMap<>(16);
            final Set<Long> quoteBillIdList = new HashSet<>(16);
            final Map<Long, DynamicObject> entryIdCompareRowMap = new HashMap<>(16);
            for (final DynamicObject compareBill : compareBillObs) {
                String inquiryBillNo = compareBill.getString("inquiryno");
                // Repeated and blank inquiry numbers are skipped; the list is used only to decide
                // whether the quote lookup runs.
                if (!inquiryBillNoList.contains(inquiryBillNo) && StringUtils.isNotBlank(inquiryBillNo)) {
                    inquiryBillNoList.add(inquiryBillNo);
                }
                final DynamicObjectCollection entryCols = compareBill.getDynamicObjectCollection("materialentry");
                List<Object> entryIdList = null;
                for (final DynamicObject entryCol : entryCols) {
                    final String srcBillId = entryCol.getString("srcbillid");
                    // A blank source bill id is not added, but the entry is still indexed by its
                    // source entry id below.
                    if (StringUtils.isNotBlank(srcBillId)) {
                    quoteBillIdList.add(Long.valueOf(srcBillId));
                    }
                    //更新报价单 行信息
                    final String srcentryid = entryCol.getString("srcentryid");
                    // Keyed by the source entry id as a Long; a later entry with the same id
                    // replaces the earlier one.
                    entryIdCompareRowMap.put(entryCol.getLong("srcentryid"), entryCol);
                    entryIdList = quoteBillMap.computeIfAbsent(srcBillId, k -> new ArrayList<>());
                    entryIdList.add(srcentryid);
                }

            }
            // When no bill has an inquiry number, nothing is queried or written back.
            if(!inquiryBillNoList.isEmpty()){
                // Reads the source entry id of every entry on the quote bills whose ids were
                // collected above.
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote", "materialentry.srcentryid", new QFilter[]{new QFilter("id", "in", quoteBillIdList)}, null, -1);
                try {
                    Set<String> srcEntryIds = new HashSet<>();
                    for (Row row : dataSet) {
                        srcEntryIds.add(row.getString("materialentry.srcentryid"));
                    }
                    // If the quote bills yield no source entry ids, the inquiry bills are left
                    // untouched.
                    if(!srcEntryIds.isEmpty()){
                        //更新报价单行，获取询价单供应商明细 行状态
                        Map<String,String> adoptMap = CompareInfoHelper.updateQuoteBillInfo(srcEntryIds, entryIdCompareRowMap,false);

                        //更新询价单明细行 行信息
                        Map<Long, CompareWriteBackInquiryEntryInfo> inquiryEntryToCompareEntryMap = CompareInfoHelper.wrapCompareInquiryRelationByCondition(quoteBillIdList,entryIdCompareRowMap,BizStatusEnum.OPENEDTHEBID.getVal());
                        if (!inquiryEntryToCompareEntryMap.isEmpty()) {
                            //更新单据行状态
                            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_inquiry");
                            // Loads each linked inquiry bill once, using the distinct inquiry ids
                            // carried by the relation values.
                            DynamicObject[] souInquiryObjs = BusinessDataServiceHelper.load(inquiryEntryToCompareEntryMap.values()
                                    .stream().map(CompareWriteBackInquiryEntryInfo::getInquiryId).distinct().toArray(), type);
                            //更新询价单（包括头、明细行）
                            updateInquiry(souInquiryObjs,inquiryEntryToCompareEntryMap,adoptMap);
                            //执行保存操作
                            OperationResult result = OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_inquiry", souInquiryObjs);
                            //集成采购反审核，推送采购申请状态给对应的SCM
                            if (result.isSuccess() && !ApiConfigUtil.hasEASConfig() && ApiConfigUtil.hasCQScmConfig() && PlatFormEnvironmentHelper.isXHPlatForm()) {
                                // 推送比价反审核状态消息
                                PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new CompareFactory();
                                // This runs only after a successful inquiry save when there is no
                                // EAS config, there is a CQ SCM config and the platform is XH. The
                                // updater receives the operation key, "A" and the compare bills.
                                PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create("sou_compare", e.getOperationKey(), "A", e.getDataEntities());
                                pmApplyStatusUpdate.execute();
                            }
                        }
                    }
                }  finally {
                    // Closed in finally, so the data set is released even when the write-back
                    // throws.
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
        }
    }

    /**
     * 更新单据（报价退回情况）
     */
    private void updateQuoteBill(DynamicObject[] souQuoteBillObjs){
        // An empty array skips both the loop and the save.
        if(souQuoteBillObjs.length>0){
            for (final DynamicObject souQuoteBill : souQuoteBillObjs) {
                DynamicObjectCollection entryCols = souQuoteBill.getDynamicObjectCollection("materialentry");
                //更新单据头状态：已开标
                souQuoteBill.set("bizstatus",SupInquiryStatusEnum.OPENEDTHEBID.getVal());
                //重置行状态
                for (final DynamicObject entryCol : entryCols) {
                    // Clears the result and all confirmed quantity, price, tax price, note and tax
                    // rate values on each entry. The header was already set to the supplier-side
                    // opened-the-bid status.
                    entryCol.set("result",null);
                    entryCol.set("cfmqty",0);
                    entryCol.set("cfmprice",0);
                    entryCol.set("cfmtaxprice",0);
                    entryCol.set("cfmnote","");
                    entryCol.set("cfmtaxrateid",null);
                    entryCol.set("cfmtaxrate",null);
                }
            }
            // All quote bills are saved together after every one of them has been reset.
            SaveServiceHelper.save(souQuoteBillObjs);
        }
    }

    /**
     * 更新询价单头 & 行信息
     */
    private void updateInquiry(DynamicObject[] souInquiryObjs, Map<Long, CompareWriteBackInquiryEntryInfo> inquiryEntryToCompareEntryMap, Map<String, String> adoptMap){
        // Each inquiry goes back to opened-the-bid with its audit and decide date cleared, before
        // its entries and supplier lines are rewritten.
        for (final DynamicObject souInquiry : souInquiryObjs) {
            souInquiry.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
            souInquiry.set("audit", null);
            souInquiry.set("decidedate", null);

            String inquiryNo = souInquiry.getString("billno");
            final DynamicObjectCollection quoteSupEntryCols = souInquiry.getDynamicObjectCollection("entryentity");

            // Entries linked through the relation map are switched using the confirmed status
            // value, with the last flag set to false.
            InquiryBizStatusSwitchHelper.setInquiryEntryBizStatus(souInquiry,inquiryEntryToCompareEntryMap, BizStatusEnum.CONFIRMED.getVal(),false);

            for (final DynamicObject quoteSupEntryCol : quoteSupEntryCols) {
                String supentrystatus = quoteSupEntryCol.getString("supentrystatus");
                String supplierId =  quoteSupEntryCol.getString("supplier.id");
                String turns =  quoteSupEntryCol.getString("entryturns");

                //供应商不报价的不修改
                if(SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(supentrystatus)){
                    // Supplier lines with the not-quoted status keep their status.
                    continue;
                }
                //已采纳/未采纳/部分采纳 传递给询价
                if(SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(supentrystatus)
                        ||SupInquiryStatusEnum.NOTADOPTED.getVal().equals(supentrystatus)
                        ||SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(supentrystatus)){
                    // The key is concatenated with no separator: supplier id 100, inquiry number
                    // INQ-7 and turns 2 give "100INQ-72".
                    String bizStatus = adoptMap.get(supplierId + inquiryNo +turns);
                    // A missing or blank adoption status leaves the line unchanged; statuses other
                    // than the three adoption values are never touched.
                    if(StringUtils.isNotBlank(bizStatus)){
                        quoteSupEntryCol.set("supentrystatus", bizStatus);
                    }
                }
            }
        }
    }


    /**
     * 根据单据ID 获取报价单集合
     * @param billIdList 报价单ID
     * @return 报价单集合
     */
    private DynamicObject[] getSouQuoteBillByBillId(List<Object> billIdList) {
        // Builds the filter as id → {in → ids} for the ORM load.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billIdList.toArray(new Object[0]));
        params.put("id", idMap);
        // Selects all header fields and then appends the material entry fields, so each loaded
        // quote bill carries its entries.
        String selectFields = DynamicObjectUtil.getSelectfields("sou_quote", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_quote", "materialentry", false);
        return ORMUtil.load("sou_quote", selectFields, params);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // Registers the compare validator for this operation.
        args.addValidator(new SouCompareValidator());
    }
}
