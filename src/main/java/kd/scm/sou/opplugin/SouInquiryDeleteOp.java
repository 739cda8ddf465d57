/*
 * Deletes inquiry bills and tidies the data linked to them. The fields loaded in
 * onPreparePropertys are read by the later hooks. Before the transaction, and only when an EAS
 * configuration exists, the source bill ids and source entry ids taken from the material rows are
 * sent to an external service, and a reply with a non-200 status throws. After the transaction
 * ends, pbd_billcostmodel records whose srcbill matches a deleted inquiry with enablecostitem set
 * are deleted, at most MAXCOUNT ids per call.
 */
package kd.scm.sou.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.cloudkingdee.errorcode.CloudKingdeeErrorCode;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.sou.opplugin.validator.SouInquiryDeleteValidator;

/**
 * 询价单删除插件
 *
 */
public class SouInquiryDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Batch size for cost-model deletion. The id set is flushed each time it reaches this count,
     * and the same value is passed as the batch argument of DeleteServiceHelper.delete.
     */
    private static int MAXCOUNT = 2000;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The source ids and enablecostitem are loaded here because doClearEasInfo and
        // endOperationTransaction read them from the data entities.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("materialentry.srcbillid");
        fieldKeys.add("materialentry.srcentryid");
        fieldKeys.add("enablecostitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquiryDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This hook runs before the transaction. A KDException thrown by validateApiResponse
        // propagates out of it, so the delete does not go ahead when the service reports a
        // failure.
        if (ApiConfigUtil.hasEASConfig()) {
            doClearEasInfo(e);
        }
    }

    private void doClearEasInfo(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject inquiry = null;
        DynamicObject inquiryEntry = null;
        // The sets drop duplicates, so each source bill or entry id is sent once even when several
        // material rows or inquiries share it.
        Set<String> srcBillidSet = new HashSet(1024);
        Set<String> srcBillEntryidSet = new HashSet(1024);
        for (int i = 0; i < dataEntities.length; i++) {
            inquiry = dataEntities[i];
            DynamicObjectCollection inquiryCol = inquiry.getDynamicObjectCollection("materialentry");
            for (int j = 0; j < inquiryCol.size(); j++) {
                inquiryEntry = inquiryCol.get(j);
                String srcbillid = inquiryEntry.getString("srcbillid");
                String srcentryid = inquiryEntry.getString("srcentryid");
                // Blank ids are skipped. Only non-empty values reach the request.
                if(StringUtils.isNotEmpty(srcbillid)){
                    srcBillidSet.add(srcbillid);
                }
                if(StringUtils.isNotEmpty(srcentryid)){
                    srcBillEntryidSet.add(srcentryid);
                }
            }
        }

        // Request shape: {"data": {"inquiry": [source bill ids], "inquirysrcentry": [source entry
        // ids]}, "code": 200}.
        Map<String,Object> param = new HashMap<>();
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("inquiry", srcBillidSet);
        dataMap.put("inquirysrcentry", srcBillEntryidSet);
        param.put("data", dataMap);
        param.put("code", 200);
        // The service is called only when both sets hold at least one id. If every row lacks a
        // source entry id, nothing is sent, even when source bill ids were found.
        if (!srcBillidSet.isEmpty() && !srcBillEntryidSet.isEmpty()) {
            String message = ApiUtil.souBillDeleteEAS(param);
            validateApiResponse(message);
        }
    }

    /**
     * An empty message, a missing "result" object or an empty status all pass without error. Only
     * a non-empty status other than "200" throws, using the reply's "error" text or, when that is
     * empty, the CONT_CONNECT_SERVER message. For example, {"result":{"status":"500"}} throws with
     * the default message.
     */
    public void validateApiResponse(String message) {
        if(StringUtils.isNotEmpty(message)){
            JSONObject jsonObj = JSON.parseObject(message);
            JSONObject resultObj = jsonObj.getJSONObject("result");
            if(resultObj != null){
                String status = resultObj.getString("status");
                if(StringUtils.isNotEmpty(status) && !"200".equals(status)){
                    String errorMsg = resultObj.getString("error");
                    if(StringUtils.isEmpty(errorMsg)){
                        errorMsg = CloudKingdeeErrorCode.CONT_CONNECT_SERVER.getMessage();
                    }
                    throw new KDException(errorMsg);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject inquiry = null;
        // Only inquiries with enablecostitem set contribute ids. Other inquiries are not used for
        // cost-model deletion.
        Set<Long> srcbillids = new HashSet(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
                inquiry = dataEntities[i];
                if (inquiry.getBoolean("enablecostitem")) {
                    srcbillids.add(inquiry.getLong("id"));
                }
                // The batch is flushed when the set holds exactly MAXCOUNT ids and is then
                // cleared, so each in-filter carries at most 2000 ids. For example, 4500 flagged
                // inquiries give deletes of 2000, 2000 and then 500 through the remainder check
                // below.
                if (srcbillids.size() == MAXCOUNT) {
                    deleteBillCostmodel(srcbillids);
                    srcbillids.clear();
                }
        }

        // Deletes the leftover ids, which number fewer than MAXCOUNT.
        if (srcbillids.size() > 0) {
            deleteBillCostmodel(srcbillids);
        }
    }

    private void deleteBillCostmodel(Set<Long> srcbillids) {
        // Cost-model records are matched by their srcbill field against the inquiry primary keys.
        QFilter filter = new QFilter("srcbill", "in", srcbillids);
        DeleteServiceHelper.delete("pbd_billcostmodel", new QFilter[] { filter }, MAXCOUNT);
    }

}
