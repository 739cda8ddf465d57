/*
 * Checks comparison bills on submit against their source inquiry and quote data. A first pass
 * gathers every row's source entry and bill ids from all bills, so the relation service, the
 * validation service and the sou_inquiry query each run once per batch. A second pass maps each
 * row back to its inquiry entry. It reports ended inquiries, entries still quoting and entries the
 * validation service does not pass. For bills in status A, it also reports a price validity start
 * later than its end.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.SouEntryPairInfo;

/** 比价单-提交校验插件 */
public class SouCompareSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> srcEntryIds=new HashSet<>();
        Set<Long> srcBillIds=new HashSet<>();
        for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            DynamicObjectCollection materialEntry = compareBillObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialEntry) {
                // Duplicate ids across rows and bills collapse in the sets.
                srcEntryIds.add(row.getLong("srcentryid"));
                srcBillIds.add(row.getLong("srcbillid"));
            }
        }
        if(!srcEntryIds.isEmpty()){
            ISouInquiryRelationService service = (ISouInquiryRelationService) ServiceFactory.getService(ISouInquiryRelationService.class);
            Map<Long, List<SouEntryPairInfo>> souEntryPairInfoMap = service.getInquiryAndQuoteRelation(srcBillIds, srcEntryIds);
            Map<Long,Long>quoteEntryIdInquiryEntryIdMap=new HashMap<>();//报价单分录id->询价单分录id
            // The relation map is keyed by inquiry entry id with its quote entry pairs. It is
            // inverted so that a comparison row's srcentryid, a quote entry id, leads back to its
            // inquiry entry. If one quote entry appeared under two inquiry entries, the one
            // processed last would win.
            souEntryPairInfoMap.forEach((srcEntryId, souEntryPairInfoList) -> {
                souEntryPairInfoList.forEach(souEntryPairInfo -> quoteEntryIdInquiryEntryIdMap.put(souEntryPairInfo.getTargetEntryId(),srcEntryId));
            });
            ISouToCompareValidateService validateService = (ISouToCompareValidateService) ServiceFactory.getService(ISouToCompareValidateService.class);
            // A copy of the map is passed, so the service works on its own instance.
            SouInquiryValidateInfo souInquiryValidateInfo = validateService.validateCompareInfo(new HashMap<>(quoteEntryIdInquiryEntryIdMap), "");//创建比价单根据询价单分录id校验询价单信息
            Object[] souInquiryEntryIds = souEntryPairInfoMap.keySet().toArray(new Long[0]);
            Map<Long,String>statusMap= new HashMap<>();//询价单分录id->校验状态map
            // An empty key set skips the query, leaving statusMap empty so that no status messages
            // are produced.
            if (souInquiryEntryIds.length>0) {
                QFilter qFilter = new QFilter("materialentry.id", "in", souInquiryEntryIds);
                // Matches entries in enrolment status, or any entry of an inquiry whose bill
                // status is ended.
                qFilter.and(new QFilter("materialentry.entrybizstatus", "=", BizStatusEnum.ENROLMENT.getVal()).or(new QFilter("bizstatus", "=", BizStatusEnum.END.getVal())));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "id,materialentry.id,materialentry.entrybizstatus,bizstatus", new QFilter[]{qFilter}, null)) {
                    dataSet.forEach(dataRow -> {
                        // The bill-level ended status is tested first, so an ended inquiry is
                        // reported as ended even where the entry is also in enrolment.
                        if (BizStatusEnum.END.getVal().equals(dataRow.getString("bizstatus"))) {//询价单-已终止
                            statusMap.put(dataRow.getLong("materialentry.id"), "1");
                        } else {//询价单分录-报价中
                            statusMap.put(dataRow.getLong("materialentry.id"), "0");
                        }
                    });
                }
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_compare");
            for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
                DynamicObject compareBillObject = rowDataEntity.getDataEntity();
                String inquiryno = compareBillObject.getString("inquiryno");
                DynamicObjectCollection materialEntry = compareBillObject.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : materialEntry) {
                    long srcentryid = row.getLong("srcentryid");
                    String number = row.getString("material.number");//物料编号
                    // Rows with no matching inquiry entry get no checks in this loop.
                    Long inquiryEntryId = quoteEntryIdInquiryEntryIdMap.get(srcentryid);//报价单分录id->询价单分录id
                    if (inquiryEntryId!=null) {
                        String status = statusMap.get(inquiryEntryId);//报价单分录id->询价单分录id->校验状态
                        // A status of 1 or 0 adds a message; an inquiry entry the query did not
                        // return has no status and adds none.
                        if("1".equals(status)){
                            addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s。",
                                    "SouCompareSubmitValidator_3", "scm-sou-opplugin", new Object[0]), getOperationName()));
                        }else if("0".equals(status)){
                            addErrorMessage(rowDataEntity, ResManager.loadKDString("请检查价单{0}:物料（{1}）行项目状态“报价中”，不允许{2}。",
                                    "SouCompareSubmitValidator_1", "scm-sou-opplugin", new Object[]{inquiryno, number, getOperationName()}));
                        }
                        SouEntryValidateInfo souEntryValidateInfo = souInquiryValidateInfo.getSouEntryValidateInfoMap().get(inquiryEntryId);//报价单分录id->询价单分录id->询价单分录校验信息
                        // Entries missing from the service result are not reported; any status
                        // other than pass is.
                        if (souEntryValidateInfo != null && !SouEntryValidateInfo.STATUS_PASS.equals(souEntryValidateInfo.getStatus())) {
                            String content = MessageFormat.format(
                                    ResManager.loadKDString("请检查询价单{0}:物料（{1}）是否已有“已提交”或“已审核”的{2}。", "SouCompareSubmitValidator_2",
                                            "scm-sou-opplugin", new Object[0]), inquiryno, number,
                                    type.getDisplayName() == null ? "" : type.getDisplayName().toString());
                            addErrorMessage(rowDataEntity, content);
                        }
                    }
                }
                String billstatus = compareBillObject.getString("billstatus");
                Date datefrom = compareBillObject.getDate("datefrom");
                Date dateto = compareBillObject.getDate("dateto");
                // Sets the operation name to the localized submit label.
                setOperationName(
                        ResManager.loadKDString("提交", "SouCompareSubmitValidator_0", "scm-sou-opplugin", new Object[0]));
                // The range check applies only to status A with both dates set; equal dates pass
                // because after is strict.
                if ((datefrom != null) && (dateto != null) && "A".equals(billstatus) && datefrom.after(dateto)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。",
                            "SouInquiryAuditValidator_2", "scm-sou-opplugin", new Object[0]));
                }
            }
        }
    }
}
