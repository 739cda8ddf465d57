/*
 * Prepares bid bills before their transaction by normalizing pushresult, filling in missing row
 * tax, and rolling up the tax-inclusive total. In ISC mode without CQ config, bills whose billno
 * is not yet stored are handed to SouBidBillSaveUtil. After the transaction in that mode, the
 * audit fields of bills without a creator are cleared and the bills are saved again. The class
 * also registers a template import validator.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.isc.util.SouBidBillSaveUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouBidDefaultOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("*");
        e.getFieldKeys().add("pushresult");
        e.getFieldKeys().add("taxtype");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add("materialentry.linetype");
        e.getFieldKeys().add("materialentry.tax");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("sumtaxamount");
        e.getFieldKeys().add("maxamount");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("auditdate");
        // 物料分录
        e.getFieldKeys().add("materialentry.*");
    }

    /**
     * 执行操作事务之前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dyns = e.getDataEntities();
        // The set is sized at length divided by 0.75 so it holds every bill number without
        // resizing at the default load factor.
        Set<String> numberSet = new HashSet<String>((int) (dyns.length / .75));
        for (DynamicObject obj : dyns) {
            numberSet.add(obj.getString("billno"));
            final String pushresult = obj.getString("pushresult");
            // Any value other than "1", including null, is stored as "0".
            if (!"1".equals(pushresult)) {
                obj.set("pushresult", "0");// 默认为0
            }
            // 税额为0时按计税类型补算税额，并汇总含税金额
            String taxType = obj.getString("taxtype");
            DynamicObject curr = obj.getDynamicObject("curr");
            // Tax is filled in and totals are summed only when a currency is set, since its
            // amtprecision drives the rounding.
            if (curr != null) {
                DynamicObjectCollection materialentry = obj.getDynamicObjectCollection("materialentry");
                BigDecimal totalTaxAmount = BigDecimal.ZERO;
                for (DynamicObject row : materialentry) {
                    BigDecimal taxRate = row.getBigDecimal("taxrate");
                    BigDecimal tax = row.getBigDecimal("tax");
                    int amtprecision = curr.getInt("amtprecision");
                    BigDecimal amount = row.getBigDecimal("amount");
                    BigDecimal taxamount = row.getBigDecimal("taxamount");
                    // The total adds every row's taxamount, whether or not that row's tax is
                    // filled in below.
                    totalTaxAmount = totalTaxAmount.add(taxamount);
                    // Tax is filled in only for rows with a positive rate and zero tax. If taxType
                    // matches none of the three types, tax stays zero and is written back
                    // unchanged.
                    if (taxRate.compareTo(BigDecimal.ZERO) > 0 && tax.compareTo(BigDecimal.ZERO) == 0) {
                        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
                            // 不含税价+含税 金额
                            tax = CalculateUtils.calTaxWhenPriceExludeTax(taxamount, taxRate, amtprecision);
                        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
                            // 不含税价+不含税金额
                            tax = CalculateUtils.calTax(amount, taxRate, amtprecision);
                        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                            // 含税价+含税金额
                            tax = CalculateUtils.calTaxWhenPriceInludeTax(taxamount, taxRate, amtprecision);
                        }
                        row.set("tax", tax);
                    }
                }
                // A zero total leaves sumtaxamount and maxamount as they are. A positive total
                // sets both to it; for example, rows of 100 and 200 set both to 300.
                if (totalTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                    obj.set("sumtaxamount", totalTaxAmount);
                    obj.set("maxamount", totalTaxAmount);
                }
            }
        }
        //若为cq版本，则不处理
        if (ApiConfigUtil.hasCQScmConfig()) {
            return;
        }
        // Bills are handed to the save helper only in ISC mode, and this line is reached only when
        // CQ config is absent.
        if (ISCUtil.isISC()) { //若判断为ISC，处理尚不存在的竞价单
            updatePmBill(dyns, numberSet);
        }
    }

    /**
     * Reuses numberSet: it is emptied and refilled with the numbers already stored in sou_bidbill.
     * Only the bills whose billno is not among them are processed.
     */
    private void updatePmBill(DynamicObject[] dyns, Set<String> numberSet) {
        QFilter billnoFilter = new QFilter("billno", "in", numberSet);
        DynamicObject[] existingBills = BusinessDataServiceHelper.load("sou_bidbill", "id,billno", //已存在的竞价单单据号
                new QFilter[]{billnoFilter});
        numberSet.clear();
        for (DynamicObject dyn : existingBills) {
            numberSet.add(dyn.getString("billno"));
        }
        Map<String, Map<String, Object>> entryDataMap = new HashMap<String, Map<String, Object>>();
        DynamicObjectCollection entryCol = null;
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        for (DynamicObject dyn : dyns) {
            if (!numberSet.contains(dyn.getString("billno"))) {
                list.add(dyn);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> headDataMap = new HashMap<String, Map<String, Object>>((int) (list.size() / .75));
        for (int i = 0; i < list.size(); i++) {
            DynamicObject dyn = list.get(i);
            // Keys are lowercased bill numbers. Entry keys add the row seq, so billno BB01 with
            // seq 2 gives bb01_2.
            String number = dyn.getString("billno").toLowerCase();
            headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
            entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
            }
        }
        SouBidBillSaveUtil helper = new SouBidBillSaveUtil();
        // The helper gets the same list and maps twice, before-add first and then after-add.
        helper.beforeAddEntity(list, headDataMap, entryDataMap);
        helper.afterAddEntity(list, headDataMap, entryDataMap);
    }

    /**
     * 执行操作事务之后
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //若为CQ版本：则不处理
        if (ApiConfigUtil.hasCQScmConfig()) {
            return;
        }
        if (ISCUtil.isISC()) {//判断为ISC才清空无创建人单据的审计字段并保存
            DynamicObject[] dyns = e.getDataEntities();
            for (DynamicObject dyn : dyns) {
                // Bills that have a creator are left untouched.
                if (null != dyn.get("creator")) {
                    continue;
                }
                dyn.set("modifier", null);
                dyn.set("creator", null);
                dyn.set("auditor", null);
                dyn.set("modifytime", null);
                dyn.set("createtime", null);
                dyn.set("auditdate", null);
            }
            // Every data entity is saved, including those skipped above.
            SaveServiceHelper.save(dyns);
        }
    }


    /**
     * 添加操作数据校验器
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers SouBillTplImportValidator so it checks the data before the operation runs.
        e.addValidator(new SouBillTplImportValidator());
    }
}
