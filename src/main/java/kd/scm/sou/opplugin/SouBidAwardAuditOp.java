/*
 * Writes a bid award's audit results back to its source bid bills and then creates one bid result
 * bill per winning supplier. Before the transaction, it collects for each award the winning rows
 * of quosumentry, keyed by the source bill id. It then loads those sou_bidbill records and sets on
 * each one the confirmed status, the audit value, the awarded amount, the saving, and each
 * supplier's win status. After the transaction, it reloads the awards, groups quoentry rows by
 * winsupplier, and copies same-named fields into new quo_bidresult bills. Those bills are saved
 * through the save operation, and an exception is thrown if the save fails.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

public class SouBidAwardAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Beyond the named fields, a throwaway sou_bidaward object with one new row in each entry is
     * used only to list every header and entry property name. This makes the loaded data carry
     * every field that toBidResultBill later copies by name.
     */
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
        // 单头及分录的全部属性
        DynamicObject souBidaward = BusinessDataServiceHelper.newDynamicObject("sou_bidaward");
        final List<String> tarHeadProperties = DynamicObjectUtil.getDynamicAllProperties(souBidaward);
        fieldKeys.addAll(tarHeadProperties);
        DynamicObjectCollection quosumentry = souBidaward.getDynamicObjectCollection("quosumentry");
        // Property names are read from a row object, so a row is added first. This object is never
        // saved here.
        DynamicObject quosumentryRow = quosumentry.addNew();
        fieldKeys.addAll(DynamicObjectUtil.getDynamicAllProperties(quosumentryRow));
        // 寻源供应商中标结果
        DynamicObjectCollection quoentry = souBidaward.getDynamicObjectCollection("quoentry");
        DynamicObject quoentryRow = quoentry.addNew();
        fieldKeys.addAll(DynamicObjectUtil.getDynamicAllProperties(quoentryRow));
    }

    /**
     * Runs inside the operation transaction, so the writes to the bid bills are part of the same
     * save as the award audit.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取来源（竞价单）id
        final Set<Long> srcIds = new HashSet<Long>(16);
        // 中标金额、审核信息及竞价比率
        final Map<Long, Map<String, Object>> bidParamMap = new HashMap<Long, Map<String, Object>>(16);
        // Maps source bill id to a map of supplier id and bid rate. Only whether a supplier key is
        // present is used later, to decide the win status.
        final Map<Long, Map<Long, BigDecimal>> bidRateMap = new HashMap<Long, Map<Long, BigDecimal>>(16);
        // 获取单据体数据
        for (DynamicObject info : dataEntities) {
            final Map<String, Object> paramMap = new HashMap<String, Object>(16);
            final Map<Long, BigDecimal> supRateMap = new HashMap<Long, BigDecimal>(16);
            // 获取来源（竞价单）id
            long sourcebillid = info.getLong("sourcebillid");
            srcIds.add(info.getLong("sourcebillid"));
            BigDecimal bidAmount = BigDecimal.ZERO;
            DynamicObjectCollection quosumentry = info.getDynamicObjectCollection("quosumentry");
            for (DynamicObject quosumentryobj : quosumentry) {

                boolean isbid = quosumentryobj.getBoolean("isbid");
                if (isbid) {
                    // The award's tax type picks which column is summed. For example, under
                    // TAXSEXPRICE_EXTAX, winning rows with bidamount 100 and 50 give bidAmount
                    // 150. Any other tax type sums bidtaxamount instead.
                    if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(info.getString("taxtype"))) {
                        bidAmount = bidAmount.add(quosumentryobj.getBigDecimal("bidamount"));
                    } else {
                        bidAmount = bidAmount.add(quosumentryobj.getBigDecimal("bidtaxamount"));
                    }
                    // If a supplier has several winning rows, the last row's bidrate is kept. Only
                    // the key's presence matters to the later status logic.
                    supRateMap.put(quosumentryobj.getLong("supplier.id"), quosumentryobj.getBigDecimal("bidrate"));
                }
            }
            paramMap.put("bidAmount", bidAmount);
            paramMap.put("audit", info.getString("audit"));
            // Both maps are keyed by the source bill id. If two awards in one batch share a source
            // bill, the later award's values replace the earlier one's.
            bidParamMap.put(sourcebillid, paramMap);
            bidRateMap.put(sourcebillid, supRateMap);
        }
        // 先把竞价单数据查出来
        QFilter qFilter = new QFilter("id", "in", srcIds);
        // Only these fields are loaded. Any field set on souBill below must appear in this list.
        String selectors = "id,taxtype,sumamount,sumtaxamount,quotemode,bidstatus,bidamount,bidprofit,audit,supquoentry.entrysupplier,supquoentry.supentrywinstatus";
        DynamicObject[] souBidbills = BusinessDataServiceHelper.load("sou_bidbill",
                selectors, qFilter.toArray());
        for (DynamicObject souBill : souBidbills) {
            long souBidBillId = souBill.getLong("id");
            String quotemode = souBill.getString("quotemode");
            // The confirmed status is set on every loaded bill, even one with no entry in
            // bidParamMap.
            souBill.set("bidstatus", BidStatusEnum.CONFIRMED.getVal());
            if (null != bidParamMap.get(souBidBillId)) {
                Map<String, Object> paramMap = bidParamMap.get(souBidBillId);
                souBill.set("audit", paramMap.get("audit"));
                BigDecimal bidAmount = BigDecimal.ZERO;
                Object bidAmountObj = paramMap.get("bidAmount");
                if (null != bidAmountObj) {
                    // The stored Object is turned back into a BigDecimal through its string form.
                    // If the value is missing, the amount stays zero.
                    bidAmount =  new BigDecimal(String.valueOf(bidAmountObj));
                }
                souBill.set("bidamount", bidAmount);
                // 计算节降幅
                if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(souBill.getString("taxtype"))){
                    souBill.set("bidprofit", souBill.getBigDecimal("sumamount").subtract(bidAmount));
                } else {
                    souBill.set("bidprofit", souBill.getBigDecimal("sumtaxamount").subtract(bidAmount));
                }
            }
            // 中标供应商
            DynamicObjectCollection supquoentrys = souBill.getDynamicObjectCollection("supquoentry");
            // A supplier that appears among the award's winning rows gets status B. Every other
            // supplier, and every supplier of a bill that has no rate map, gets C.
            for (DynamicObject supquoentry : supquoentrys) {
                long entrysupplierId = supquoentry.getLong("entrysupplier.id");
                if (null != bidRateMap.get(souBidBillId)) {
                    Map<Long, BigDecimal> rateMap = bidRateMap.get(souBidBillId);
                    if (null != rateMap.get(entrysupplierId) ) {
                        supquoentry.set("supentrywinstatus", "B");
                    } else {
                        supquoentry.set("supentrywinstatus", "C");
                    }
                } else {
                    supquoentry.set("supentrywinstatus", "C");
                }
            }
        }
        // An empty result skips the save call.
        if (souBidbills.length > 0) {
            SaveServiceHelper.save(souBidbills);
        }
    }

    /**
     * Generates the result bills only after the award's own transaction work is done.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        toBidResultBill(e);
    }

    /**
     * Creates and saves the quo_bidresult bills for the awards in this operation. It does nothing
     * when there are no data entities.
     */
    private void toBidResultBill(AfterOperationArgs e) {
        // 获取要单据体数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // 1. 按供应商分别生成一张中标结果表
        // 寻源单据id
        final List<Long> ids = new ArrayList<Long>(16);
        // 获取单据体数据
        for (DynamicObject info : dataEntities) {
            ids.add(info.getLong("id"));
        }
        if (ids.size() > 0) {
            // 要生成的单据体信息
            final List<DynamicObject> bidResultBills = new ArrayList<DynamicObject>(16);
            // 2. 单头信息复制到中标结果
            DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
            DynamicObject[] souBills = BusinessDataServiceHelper.load(ids.toArray(),
                    dynamicObjectType);
            for (DynamicObject bill : souBills) {
                DynamicObjectCollection quosumentrys = bill.getDynamicObjectCollection("quosumentry");
                DynamicObjectCollection quoentrys = bill.getDynamicObjectCollection("quoentry");
                // 供应商id,分录行信息, 把用来生成中标结果的表体数据按供应商分组
                Map<Long, List<DynamicObject>> quoEntryMap = new HashMap<Long, List<DynamicObject>>(16);
                for (DynamicObject quoentry : quoentrys) {
                    // Rows are grouped by winning supplier id. Each group becomes one result bill,
                    // so two suppliers produce two bills.
                    long supplierId = quoentry.getLong("winsupplier.id");
                    List<DynamicObject> quoRows = new ArrayList<DynamicObject>(16);
                    if (null != quoEntryMap.get(supplierId)) {
                        quoRows = quoEntryMap.get(supplierId);
                    }
                    quoRows.add(quoentry);
                    quoEntryMap.put(supplierId, quoRows);
                }
                // 按供应商生成中标单
                for (final Map.Entry<Long, List<DynamicObject>> supplierEntry : quoEntryMap.entrySet()){
                    DynamicObject quoBidresult = BusinessDataServiceHelper.newDynamicObject("quo_bidresult");
                    DynamicObjectCollection tarQuoEntry = quoBidresult.getDynamicObjectCollection("quoentry");
                    // The new bill's quoentry is emptied first, so it holds only the copied rows.
                    tarQuoEntry.clear();
                    // 报价分录批量设值
                    List<DynamicObject> values = supplierEntry.getValue();
                    // The source property list is read once from the group's first row and reused
                    // for the others, since all rows come from the same entry type.
                    List<String> srcEntryProperties = DynamicObjectUtil.getDynamicAllProperties(values.get(0));
                    for (DynamicObject row : values) {
                        DynamicObject tarRow = tarQuoEntry.addNew();
                        List<String> tarEntryProperties = DynamicObjectUtil.getDynamicAllProperties(tarRow);
                        setInfoValues(row, tarRow, srcEntryProperties, tarEntryProperties);
                        // The material is set apart from the generic copy, because the source
                        // field materiel and the target field material_id have different names.
                        tarRow.set("material_id", row.getLong("materiel.id"));
                    }
                    // 单头同名字段赋值
                    List<String> sourceHeadProperties = DynamicObjectUtil.getDynamicAllProperties(bill);
                    List<String> tarHeadProperties = DynamicObjectUtil.getDynamicAllProperties(quoBidresult);
                    // Header fields are copied by matching name. setInfoValues skips sourcebillid,
                    // which is then set to the award's id in string form, the value that unaudit
                    // later filters on.
                    setInfoValues(bill, quoBidresult, sourceHeadProperties, tarHeadProperties);
                    // 来源单据id
                    quoBidresult.set("sourcebillid", bill.getString("id"));
                    // 供应商分录
                    for (DynamicObject row : quosumentrys) {
                        // The supplier key is unboxed, so ids compare by value. Only the first
                        // quosumentry row of the supplier is copied, and the clear keeps exactly
                        // one row.
                        if (supplierEntry.getKey() == row.getLong("supplier.id")) {
                            List<String> sourceSumEntrysProperties = DynamicObjectUtil.getDynamicAllProperties(row);
                            DynamicObjectCollection tarQuoSumEntrys = quoBidresult.getDynamicObjectCollection("quosumentry");
                            tarQuoSumEntrys.clear();
                            DynamicObject tarQuoSumRow = tarQuoSumEntrys.addNew();
                            List<String> tarSumEntrysProperties = DynamicObjectUtil.getDynamicAllProperties(tarQuoSumRow);
                            setInfoValues(row, tarQuoSumRow, sourceSumEntrysProperties, tarSumEntrysProperties);
                            break;
                        }
                    }
                    bidResultBills.add(quoBidresult);
                }
            }
            if (bidResultBills.size() > 0) {
                // 保存生成的中标结果
                OperateOption option = OperateOption.create();
                // Both option variables are passed as strings, as executeOperate takes them.
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                final OperationResult saveResult = OperationServiceHelper
                        .executeOperate("save", "quo_bidresult", bidResultBills.toArray(new DynamicObject[0]), option);
                // A failed save is turned into a KDBizException that carries all error and
                // validation details.
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(
                            ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                }
            }

        }
    }

    /**
     * Copies each source property that also exists in the target, matching by name, except
     * sourcebillid. Target properties that are absent from the source keep their defaults. The
     * lookup uses List.contains, so each field costs a linear scan of the target names.
     */
    private void setInfoValues(DynamicObject row, DynamicObject tarRow, List<String> srcEntryProperties, List<String> tarEntryProperties) {
        for (String field : srcEntryProperties) {
            // 来源单据id不复制
            if ("sourcebillid".equals(field)) {
                continue;
            }
            // 目标对象属性
            if (tarEntryProperties.contains(field)) {
                tarRow.set(field, row.get(field));
            }
        }
    }
}
