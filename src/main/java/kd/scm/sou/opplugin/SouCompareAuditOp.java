/*
 * When comparison bills are audited, this plugin first copies each bill's audit date into its bill
 * date inside the transaction. After the transaction it gathers the quotation bills that the
 * material entries point to and updates their adoption state. It then writes decision data and
 * per-supplier adoption status onto the source inquiry bills and saves those inquiries once
 * through a backend save. Last, it sends a result message to every supplier on the comparison
 * bill. The steps share only local maps, keyed by source entry id and by inquiry number, which are
 * built in afterExecuteOperationTransaction.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.helper.pmapply.CompareFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.InquiryBizStatusSwitchHelper;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.scm.sou.opplugin.validator.SouCompareValidator;

/**
 * @Description 询价比价(审核)插件
 */
public class SouCompareAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields added here are loaded on the data entities. Header fields feed the inquiry
        // number list and the remark that becomes the inquiry's audit text.
        e.getFieldKeys().add("inquiryno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("remark");

        // srcbillid and srcentryid link each comparison line back to its quotation bill and
        // quotation line. Both are read after the transaction.
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.supplier");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.price");
        e.getFieldKeys().add("materialentry.taxprice");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.prentryid");
        e.getFieldKeys().add("materialentry.prbillid");
        e.getFieldKeys().add("materialentry.note");
        e.getFieldKeys().add("materialentry.taxrateid");
        e.getFieldKeys().add("materialentry.taxrate");
        e.getFieldKeys().add("materialentry.remark");

        // The quote entry fields are read only by noticeSupplier, to decide each supplier's
        // adoption wording.
        e.getFieldKeys().add("quoentry");
        e.getFieldKeys().add("quoentry.isadopt");
        e.getFieldKeys().add("quoentry.entrysupplier");
        e.getFieldKeys().add("quoentry.quobillno");

        // billdate is written in beginOperationTransaction. person and creator supply the message
        // sender.
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("creator");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] compareBillObs = e.getDataEntities();

        // Setting billdate here, inside the transaction, makes the stored bill date equal the
        // audit date on the same save.
        if (operationKey.equals("audit")) {
            for (DynamicObject compareBill : compareBillObs) {
                compareBill.set("billdate", compareBill.getDate("auditdate"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] compareBillObs = e.getDataEntities();

        if (operationKey.equals("audit")) { // 审核
            // The collections are sized by bill count only as a capacity hint.
            List<String> inquiryBillNoList = new ArrayList<>(compareBillObs.length);
            Set<Long> allQuoteBillIdList = new HashSet<>(compareBillObs.length);
            Map<Long,DynamicObject> quoteEntryId_compareEntryMap = new HashMap<>(compareBillObs.length);
            Map<String, String> auditMsgMap = new HashMap<>();
            for (DynamicObject compareBill : compareBillObs) {
                String inquiryBillNo = compareBill.getString("inquiryno");
                // List.contains keeps inquiry numbers distinct in first-seen order, and blank
                // numbers are left out.
                if (!inquiryBillNoList.contains(inquiryBillNo) && StringUtils.isNotBlank(inquiryBillNo)) {
                    inquiryBillNoList.add(inquiryBillNo);
                }

                DynamicObjectCollection entryCols = compareBill.getDynamicObjectCollection("materialentry");
                Set<Long> quoteBillIdList = new HashSet<>();
                for (DynamicObject entryCol : entryCols) {
                    String srcBillId = entryCol.getString("srcbillid");
                    if (StringUtils.isNotBlank(srcBillId)) {
                        // A blank source bill id is skipped. A non-numeric one would throw
                        // NumberFormatException from Long.valueOf.
                        quoteBillIdList.add(Long.valueOf(srcBillId));
                    }
                    //按源单行ID记录比价单分录
                    Long srcentryid = entryCol.getLong("srcentryid");
                    // The map is keyed by source entry id across all bills. A line whose
                    // srcentryid repeats one already stored replaces the earlier line.
                    quoteEntryId_compareEntryMap.put(srcentryid,entryCol);
                }
                allQuoteBillIdList.addAll(quoteBillIdList);
                // The remark is stored even when the inquiry number is blank. When two bills share
                // an inquiry number, the later bill's remark wins.
                if (null != compareBill.getLocaleString("remark")) {
                    auditMsgMap.put(inquiryBillNo, compareBill.getLocaleString("remark").getLocaleValue());
                }

            }

            // The query reads the srcentryid of every quotation line that belongs to any quotation
            // bill referenced by the audited lines.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote",
                    "materialentry.srcentryid", new QFilter[]{new QFilter("id", "in", allQuoteBillIdList)}, null, -1);
            try {
                // 源单行ID集合
                Set<String> srcEntryIds = new HashSet<>();
                // The set removes duplicate source entry ids before they reach the helper.
                for(Row row : dataSet){
                    srcEntryIds.add(row.getString("materialentry.srcentryid"));
                }
                // With no quotation lines, every inquiry write-back step is skipped. Supplier
                // notices are still sent after the finally block.
                if (!srcEntryIds.isEmpty()) {
                    // 修改报价单状态
                    Map<String, String> adoptMap = CompareInfoHelper.updateQuoteBillInfo(srcEntryIds,quoteEntryId_compareEntryMap,true);
                    // 构建询价单分录与比价单分录的对应关系
                    Map<Long, CompareWriteBackInquiryEntryInfo> inquiryEntryToCompareEntryMap = CompareInfoHelper.wrapCompareInquiryRelationByCondition(allQuoteBillIdList,quoteEntryId_compareEntryMap,BizStatusEnum.CONFIRMED.getVal());
                    if (!inquiryEntryToCompareEntryMap.isEmpty()) {
                        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_inquiry");
                        // 加载源询价单
                        DynamicObject[] souInquiryObjs = BusinessDataServiceHelper.load(inquiryEntryToCompareEntryMap.values().stream().map(CompareWriteBackInquiryEntryInfo::getInquiryId).distinct().toArray(), type);
                        // 更新询价单定标信息及分录业务状态
                        updateInquiryBizStatus(souInquiryObjs, auditMsgMap, inquiryEntryToCompareEntryMap);
                        // 回写询价单供应商分录的采纳状态
                        updateInquiryQuoSupEntry(adoptMap, souInquiryObjs);

                        // 询价保存使用后台，绕过权限校验
                        OperationResult result = OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_inquiry", souInquiryObjs);
                        // The purchase-application status update runs only when the inquiry save
                        // succeeded and both platform configuration checks return true.
                        if(result.isSuccess() && ApiConfigUtil.hasCQScmConfig() && PlatFormEnvironmentHelper.isXHPlatForm()){
                            PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new CompareFactory();
                            PmApplyStatusUpdate pmApplyStatusUpdate =  pmApplyStatusUpdateFactory.create("sou_compare", e.getOperationKey(), "B", e.getDataEntities());
                            pmApplyStatusUpdate.execute();
                        }
                    }
                }
            }finally {
                // Closing the data set in finally releases it even when a helper above throws.
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            //发送消息给供应商
            noticeSupplier(compareBillObs);
        }

    }

    /**
     * 更新询价单状态
     */
    private void updateInquiryBizStatus(DynamicObject[] inquiryObjs, Map<String, String> auditMsgMap, Map<Long, CompareWriteBackInquiryEntryInfo> inquiryEntryToCompareEntryMap) {

        // Each loaded inquiry records the current user and the current time as decider and
        // decision date.
        for (DynamicObject inquiryObj : inquiryObjs) {
            inquiryObj.set("decider", RequestContext.get().getUserId());
            inquiryObj.set("decidedate", TimeServiceHelper.now());
            // The audit text is looked up by the inquiry's billno. It is null when no comparison
            // bill carried a remark for that number.
            inquiryObj.set("audit", auditMsgMap.get(inquiryObj.getString("billno")));

            // Entry business statuses are switched to the OPENEDTHEBID value using the relation
            // map built from the comparison lines.
            InquiryBizStatusSwitchHelper.setInquiryEntryBizStatus(inquiryObj,inquiryEntryToCompareEntryMap,BizStatusEnum.OPENEDTHEBID.getVal(),false);
        }

    }

    /**
     * 根据报价单ID，将非本次比价的报价单的业务状态改为“未采纳”
     */
    private void updateQuote(List<String> inquiryBillNoList, Set<Long> allQuoteBillIdList) {

        // An empty inquiry list skips the lookup and the save.
        if (inquiryBillNoList.size() > 0) {
            // The first pass records the positions of quotes of these inquiries whose id is not in
            // this comparison. For example, with quote ids [10, 11, 12] and compared ids {11},
            // indexes 0 and 2 are kept.
            List<Integer> indexList = new ArrayList<>();
            DynamicObject[] quotes = InquiryUtil.getQuoteBillByInquiryBillNo(inquiryBillNoList);
            for (int i = 0; i < quotes.length; i++) {
                if (!allQuoteBillIdList.contains(quotes[i].getLong("id"))) {
                    indexList.add(i);
                }
            }

            // The second pass copies those quotes into their own array and marks each one
            // NOTADOPTED. Only these quotes are saved; the compared quotes are left untouched.
            DynamicObject[] newQuotes = new DynamicObject[indexList.size()];
            for (int i = 0; i < indexList.size(); i++) {
                newQuotes[i] = quotes[indexList.get(i)];
                newQuotes[i].set("bizstatus", SupInquiryStatusEnum.NOTADOPTED.getVal());
            }
            SaveServiceHelper.save(newQuotes);
        }
    }

    /**
     * 将采纳状态回写到询价单上
     */
    private void updateInquiryQuoSupEntry(Map<String, String> adoptMap, DynamicObject[] souInquiryBill) {

        for (DynamicObject souInquiry : souInquiryBill) {
            String inquiryNo = souInquiry.getString("billno");
            DynamicObjectCollection quoteSupEntryCols = souInquiry.getDynamicObjectCollection("entryentity");
            for(DynamicObject quoteSupEntry : quoteSupEntryCols){
                DynamicObject supplier = quoteSupEntry.getDynamicObject("supplier");
                // Rows without a supplier are skipped and keep their current status.
                if(supplier==null){ // 只处理供应商
                    continue;
                }
                String entryturns = quoteSupEntry.getString("entryturns");
                // The key must match the one the helper built, with supplier id, inquiry number
                // and round joined without separators. For example, supplier 100, inquiry "INQ1"
                // and round "2" give "100INQ12".
                String bizStatus = adoptMap.get(supplier.getPkValue().toString()+inquiryNo+entryturns);
                // A supplier row missing from the adoption map is marked not adopted, so rounds or
                // suppliers outside this comparison become NOTADOPTED.
                if (bizStatus == null) {
                    quoteSupEntry.set("supentrystatus", SupInquiryStatusEnum.NOTADOPTED.getVal());
                }else{
                    quoteSupEntry.set("supentrystatus", bizStatus);
                }
            }

            // Entry sequence numbers are reset after the status updates, before the caller saves
            // the inquiry.
            DynamicObjectUtil.setBillEntrySeq(souInquiry,"entryentity");
        }

    }

    /**
     * 构建消息参数,发送消息
     * @param entrysupplier 询价供应商高级版
     * @param quoteDO 询价报价单
     * @param quoInquiryDO  询价单
     * @param adoptStatus   采纳状态
     * @param compareBill 比价单
     */
    private void beforeSendMessage(DynamicObject entrysupplier, DynamicObject quoteDO,
                                   DynamicObject quoInquiryDO,String adoptStatus, DynamicObject compareBill) {
        // No message is built without a supplier or a quotation record.
        if(null == entrysupplier || null == quoteDO){
            return;
        }
        /*询价高级档供应商*/
        long bizpartnerId = entrysupplier.getLong("bizpartner_id");
        Set<Long> bizpartnerIds = new HashSet<Long>();
        bizpartnerIds.add(bizpartnerId);

        /*
         * 构建消息接收人  报价对象创建人/修改人/审核人
         */
        Set<Long> userPkId = new HashSet<Long>();
        Long creator = quoteDO.getLong("creator");
        Long modifier = quoteDO.getLong("modifier");
        Long auditor = quoteDO.getLong("auditor");

        // The set merges the quotation's creator, modifier and auditor, so one user filling
        // several roles is notified once.
        userPkId.add(creator);
        userPkId.add(modifier);
        userPkId.add(auditor);
        // When the quotation-side inquiry was not found, nothing is sent.
        if(null != quoInquiryDO){
            String content = MessageFormat.format(ResManager.loadKDString("询价查询单（询价标题：{0}，单据编号：{1}）的结果状态为{2}，请您查阅。","SouCompareAuditOp_1",
                    "scm-sou-opplugin"), quoInquiryDO.getString("quotetitle"), quoInquiryDO.getString("billno"), adoptStatus);
            /*
             * 添加消息参数
             */
            Map<String, String> msgParams = new HashMap<String, String>();
            // The sender is the comparison bill's person, or its creator when no person is set.
            DynamicObject person = compareBill.getDynamicObject("person");
            if(person != null){
                msgParams.put("senderId", String.valueOf(person.getPkValue()));
                msgParams.put("senderName", person.getString("name"));
            }else{
                DynamicObject compareCreator = compareBill.getDynamicObject("creator");
                msgParams.put("senderId", String.valueOf(compareCreator.getPkValue()));
                msgParams.put("senderName", compareCreator.getString("name"));
            }


            //消息标题
            msgParams.put("title", ResManager.loadKDString("询价结果通知","SouCompareAuditOp_0",
                    "scm-sou-opplugin"));
            //消息内容
            msgParams.put("content", content);
            //失败提醒标题
            msgParams.put("failMsgTitle", ResManager.loadKDString("询价结果发送失败，请通知业务部门跟进。","SouCompareAuditOp_3",
                    "scm-sou-opplugin"));
            //失败提醒内容
            msgParams.put("failMsgContent", String.format(ResManager.loadKDString("以下为发送失败信息：%1$s","SouCompareAuditOp_2",
                    "scm-sou-opplugin"), content));

            // The link opens the quo_inquiry form on this inquiry's primary key, appended to the
            // client URL.
            msgParams.put("contentUrl", RequestContext.get().getClientUrl()
                    + "?formId="+"quo_inquiry" + "&pkId=" + quoInquiryDO.getLong("id"));
            // 不发移动端消息
            msgParams.put("toMob", "false");
            // These two flags are passed as strings, as the message utility receives them.
            msgParams.put("hasBizDataId", "false");
            // 发送消息
            SouSendMessageUtil.sendMessage(bizpartnerIds,new ArrayList<>(userPkId),msgParams);
        }

    }

    /**
     * 通知供应商比价结果
     */
    private void noticeSupplier( DynamicObject[] compareBillObs) {
        for (DynamicObject compareBill : compareBillObs) {
            String inquiryBillNo = compareBill.getString("inquiryno");

            DynamicObjectCollection quoentry = compareBill.getDynamicObjectCollection("quoentry");
            // adoptStatus starts as "adopted" and is not reset for each entry. An adopted entry
            // whose quote status is neither adopted nor partial keeps the previous entry's
            // wording.
            String adoptStatus = ResManager.loadKDString("已采纳","SouCompareAuditOp_4",
                    "scm-sou-opplugin");
            // The quotation-side inquiry is queried once per bill by inquiry number. A null result
            // only suppresses the message text, not the quote operations below.
            DynamicObject quoInquiryDO = QueryServiceHelper.queryOne("quo_inquiry","id,billno,quotetitle",new QFilter[]{new QFilter("billno", "=", inquiryBillNo)});
            for(DynamicObject supplierDO : quoentry){
                String isadopt = supplierDO.getString("isadopt");
                DynamicObject entrysupplier = supplierDO.getDynamicObject("entrysupplier");
                if(entrysupplier == null){
                    continue;
                }
                /*报价单业务状态表示  C  已采纳  D 部分采纳  E 未采纳*/
                String quoteBillNo = supplierDO.getString("quobillno");
                // Each entry's quotation is found by bill number. Entries without a matching quote
                // are skipped entirely.
                DynamicObject quoteDO = QueryServiceHelper.queryOne("quo_quote","id,creator,modifier,auditor,bizstatus",new QFilter[]{new QFilter("billno", "=", quoteBillNo)});
                if(quoteDO!=null){
                    String bizstatus = quoteDO.getString("bizstatus");
                    // isadopt is compared as the string "true", so any other value counts as not
                    // adopted.
                    if("true".equals(isadopt)){ /*是否采纳*/
                        if(SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(bizstatus)){
                            adoptStatus = ResManager.loadKDString("已采纳","SouCompareAuditOp_4",
                                    "scm-sou-opplugin");
                        }else if(SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(bizstatus)){
                            adoptStatus = ResManager.loadKDString("部分采纳","SouCompareAuditOp_5",
                                    "scm-sou-opplugin");
                        }
                    }else{
                        adoptStatus = ResManager.loadKDString("未采纳","SouCompareAuditOp_6",
                                "scm-sou-opplugin");
                    }
                    beforeSendMessage(entrysupplier,quoteDO,quoInquiryDO,adoptStatus, compareBill);

                    // The sourcing quote with the same bill number receives the message operation.
                    DynamicObject[] souQuoteDyns = BusinessDataServiceHelper.load("sou_quote", "id,billno", new QFilter[]{new QFilter("billno", "=", quoteBillNo)});
                    OperateOption option = OperateOption.create();
                    // isStrict is set to "false" on the operation option passed to both message
                    // operations.
                    option.setVariableValue("isStrict", "false");
                    // Adopted or partly adopted quotes trigger sendmsgtoadopt, and not-adopted
                    // quotes trigger sendmsgtounadopt. Any other status triggers no operation.
                    if(SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(bizstatus) || SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(bizstatus)){
                        OperationServiceHelper.executeOperate("sendmsgtoadopt", "sou_quote", new DynamicObject[]{souQuoteDyns[0]}, option);
                    }
                    if(SupInquiryStatusEnum.NOTADOPTED.getVal().equals(bizstatus)){
                        OperationServiceHelper.executeOperate("sendmsgtounadopt", "sou_quote", new DynamicObject[]{souQuoteDyns[0]}, option);
                    }
                }
            }
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added to this operation's validators.
        e.addValidator(new SouCompareValidator());
    }
}
