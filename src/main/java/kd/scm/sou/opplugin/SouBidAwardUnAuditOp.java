/*
 * Reverses a bid award audit inside the operation transaction. The source bid bills are reset
 * first: status set to evaluating, amounts and saving set to zero, and every supplier win status
 * set to A. Then the quo_bidresult bills whose sourcebillid matches an award id are deleted, and
 * an exception is thrown if the delete operation fails.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ExceptionUtil;

public class SouBidAwardUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加业务字段
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("taxtype");
        fieldKeys.add("audit");
        // 出价Tab
        fieldKeys.add("quosumentry.isbid");
        fieldKeys.add("quosumentry.supplier");
        fieldKeys.add("quosumentry.bidrate");
        fieldKeys.add("quosumentry.bidtaxamount");
        fieldKeys.add("quosumentry.bidamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 1、重置来源竞价单的中标信息
        writeBackSouBill(e);
        // 2、删除生成的中标结果单
        deleteQuoBidResult(e);

    }

    private void deleteQuoBidResult(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Award ids are gathered as strings because the audit step stores sourcebillid on result
        // bills as bill.getString("id"). Matching that form here is what lets the filter find
        // them.
        Set<String> ids = new HashSet<String>(16);
        // 获取单据体数据
        for (DynamicObject info : dataEntities) {
            ids.add(info.getString("id"));
        }
        QFilter qFilter = new QFilter("sourcebillid", "in", ids);
        // With no ids, the query and delete are skipped.
        if (ids.size() > 0) {
            DynamicObjectCollection quoBidResult = QueryServiceHelper.query("quo_bidresult", "id", qFilter.toArray());
            // The delete operation runs only when some result bill was found; for example, three
            // matching ids give one delete call covering all three.
            if (quoBidResult.size() > 0) {
                List<Long> bidResultBillIds = new ArrayList<Long>(16);
                for (DynamicObject bidResultBill : quoBidResult) {
                    bidResultBillIds.add(bidResultBill.getLong("id"));
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                final OperationResult deleteResult = OperationServiceHelper
                        .executeOperate("delete", "quo_bidresult", bidResultBillIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    throw new KDBizException(
                            ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                }
            }
        }
    }

    /**
     * Resets every source bid bill named by the awards in this batch, whether or not a supplier
     * had won.
     */
    private void writeBackSouBill(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取来源（竞价单）id
        final Set<Long> srcIds = new HashSet<Long>(16);
        // 获取单据体数据
        for (DynamicObject info : dataEntities) {
            srcIds.add(info.getLong("sourcebillid"));
        }
        // 先把竞价单数据查出来
        QFilter qFilter = new QFilter("id", "in", srcIds);
        String selectors = "id,sumamount,sumtaxamount,quotemode,bidstatus,bidamount,bidprofit,audit,supquoentry.entrysupplier,supquoentry.supentrywinstatus";
        DynamicObject[] souBidbills = BusinessDataServiceHelper.load("sou_bidbill",
                selectors, qFilter.toArray());
        for (DynamicObject souBill : souBidbills) {
            // These values undo the audit's write-back. The winning amount and the saving both
            // return to zero, so a later audit recomputes them from scratch.
            souBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
            souBill.set("bidamount", BigDecimal.ZERO);
            souBill.set("bidprofit", BigDecimal.ZERO);
            // 中标供应商
            DynamicObjectCollection supquoentrys = souBill.getDynamicObjectCollection("supquoentry");
            for (DynamicObject supquoentry : supquoentrys) {
                // Every supplier row gets A here, whereas the audit sets only B or C.
                supquoentry.set("supentrywinstatus", "A");
            }
        }
        // The save is skipped when no bid bill matched.
        if (souBidbills.length > 0) {
            SaveServiceHelper.save(souBidbills);
        }
    }
}
