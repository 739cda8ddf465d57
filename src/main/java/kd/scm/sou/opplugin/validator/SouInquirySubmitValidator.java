/*
 * Checks inquiry bills on submit and adds error messages to each bill instead of stopping at the
 * first failure. For bills in status "A" it checks the quote deadline against
 * TimeServiceHelper.now(), the price validity range, the delivery date and the supplier list. For
 * every bill it checks the exchange-rate settings and that each material row's unit exists and is
 * enabled. When the bill's checkperm flag is set, validateRule checks that some enabled user of
 * each participating supplier can query inquiries in the bill's organization. A map made once per
 * validate call is passed to validateRule and shared by all bills in the batch.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 寻源单提交校验器
 */
@SdkDeprecated
public class SouInquirySubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The parent set may be null, so a new one is made; adding checkperm makes that field load
        // on each data entity, which the getBoolean call further down reads to decide whether the
        // permission check runs.
        Set<String> preparePropertys = super.preparePropertys();
        if (preparePropertys == null) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("checkperm");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // Shared across every bill in this batch; validateRule stores a supplier id with the value
        // 1 once one of that supplier's users passes the permission check.
        Map<Long, Integer> cacheMap = new HashMap<>(1024);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
            String billstatus = inquiryBillObject.getString("billstatus");

            Date endDate = inquiryBillObject.getDate("enddate");	    

            Date datefrom = inquiryBillObject.getDate("datefrom");
            Date dateto = inquiryBillObject.getDate("dateto");
   
            Date delidate = inquiryBillObject.getDate("delidate");
         
            String supscope = inquiryBillObject.getString("supscope");   	
            // Set inside the loop to the same localized submit text for every bill.
            setOperationName(ResManager.loadKDString("提交", "SouInquirySubmitValidator_0", "scm-sou-opplugin", new Object[0]));

            // 单据状态为A时才校验日期及参与供应商
   		    DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection materialentryUnit = inquiryBillObject.getDynamicObjectCollection("materialentry");
            // Only status "A" bills get the date and supplier-list checks; the currency and unit
            // checks below run whatever the status.
            if ("A".equals(billstatus)) {

                //提交校验 报价截止时间不能小于当前时间
                if (endDate ==null || endDate.before(TimeServiceHelper.now())) {
                // A missing deadline is reported the same way as one already past.
                this.addErrorMessage(rowDataEntity,ResManager.loadKDString("报价截止时间不能小于当前时间。", "SouInquirySubmitValidator_1", "scm-sou-opplugin", new Object[0]));
                }


                //提交校验 价格有效期至不能早于“价格有效期从”
                if (   datefrom != null 
                    && dateto != null  
                    && datefrom.after(dateto)) {        
		            // Skipped when either date is empty; equal dates pass because only a strictly
		            // later start date is rejected.
		            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。","SouInquirySubmitValidator_2", "scm-sou-opplugin", new Object[0])); 
                }

                //提交校验 交货日期应晚于报价截止时间
                if (   delidate != null 
                    && endDate != null 
                    && delidate.before(endDate)) {        
        		    // A delivery date equal to the deadline passes; only a strictly earlier one is
        		    // reported.
        		    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于报价截止时间。","SouInquirySubmitValidator_3", "scm-sou-opplugin", new Object[0])); 
                }      
                //提交校验 询价范围为“指定供应商”时，参与供应商不能为空。
                if(   "2".equals(supscope) 
                    && col.size() <= 0) {        
        		    // Scope "2" with an empty supplier grid fails here; validateRule checks
        		    // per-supplier permissions for the same scope.
        		    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价范围为“指定供应商”时，参与供应商不能为空。","SouInquirySubmitValidator_4", "scm-sou-opplugin", new Object[0])); 
                }    
            }    
                
  
     
            String supcurrtype = inquiryBillObject.getString("supcurrtype");
            // Any value other than "1", including a missing one, requires both an exchange table
            // and a rate date, and each missing one produces its own message.
            if (!"1".equals(supcurrtype)) {
                DynamicObject exchtype = inquiryBillObject.getDynamicObject("exchtype");
                Date ratedate = inquiryBillObject.getDate("ratedate");
                if (exchtype == null) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("不按照询价单结算币报价时，汇率表不允许为空。",
                            "SouInquirySubmitValidator_7", "scm-sou-opplugin", new Object[0]));
                }
                if (ratedate == null) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("不按照询价单结算币报价时，汇率日期不允许为空。",
                            "SouInquirySubmitValidator_8", "scm-sou-opplugin", new Object[0]));

                }
            }
            // Unit ids are kept in row order, so list index i maps to material row i + 1 in the
            // messages below.
            List<Long> unitIds = new ArrayList<>(materialentryUnit.size());
            materialentryUnit.forEach(row -> unitIds.add(row.getLong("unit_id")));
            // One query per bill fetches id and enable for the units of all its rows.
            QFilter qFilter = new QFilter("id", "in", unitIds);
            DynamicObjectCollection sysUnits = QueryServiceHelper.query("bd_measureunits", "id, enable",
                    new QFilter[] {qFilter});
            Map<Long, String> sysUnitMap = new HashMap<>(materialentryUnit.size());
            sysUnits.forEach(unit -> sysUnitMap.put(unit.getLong("id"), unit.getString("enable")));
            // Runs after the unit query but before the unit messages, so for the same bill
            // permission messages are added ahead of unit messages.
            boolean checkperm = inquiryBillObject.getBoolean("checkperm");
            if (checkperm) {
                this.validateRule(cacheMap, rowDataEntity);
            }
            for (int i = 0; i < unitIds.size(); i++) {
                Long unitId = unitIds.get(i);
                // Example: with three rows whose second unit has no bd_measureunits record, the
                // message names row 2; a record whose enable is "0" produces the disabled message
                // instead.
                if (!sysUnitMap.containsKey(unitId)) {
                    addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("物料明细第%1$s行，没有这个计量单位。", "SouInquirySubmitValidator_5",
                                    "scm-sou-opplugin", new Object[0]), i + 1));
                } else if ("0".equals(sysUnitMap.get(unitId))) {
                    addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("物料明细第行%1$s，计量单位已被禁用。", "SouInquirySubmitValidator_6",
                                    "scm-sou-opplugin", new Object[0]), i + 1));
                }

            }

        }
    }

    /**
     * 参与供应商用户的询价查询权限校验
     * 
     * @param infoMap
     * @param rowDataEntity
     */
    protected void validateRule(Map<Long, Integer> infoMap, ExtendedDataEntity rowDataEntity) {
        // Runs only for scope "2". The row counter i advances before blank suppliers are skipped,
        // so the row numbers in messages match positions in the grid even when blank rows exist.
        DynamicObject inquiry = rowDataEntity.getDataEntity();
        String supscope = inquiry.getString("supscope");
        DynamicObjectCollection info = inquiry.getDynamicObjectCollection("entryentity");
        if ("2".equals(supscope)) {
            int i = 0;
            if (info != null) {
                for (DynamicObject dynamicObject : info) {
                    long supplierId = dynamicObject.getLong("supplier_id");
                    i++;
                    if (supplierId == 0L) {
                        continue;
                    }
                    // An entry of 0 in the shared map leads to the message here; the entries this
                    // method writes hold 1.
                    Integer rule = infoMap.get(supplierId);
                    if (rule != null && rule.equals(0)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的询价查询权限时将无法查看本询价单，请先给供应商用户授予对应组织权限。",
                                        "SouInquirySubmitValidator_10",
                                        "scm-sou-opplugin", new Object[0]), i, dynamicObject.getString("supplier.name"),
                                inquiry.getString("org.name")));
                    }
                    // The supplier is mapped to its business partner, and that partner's enabled
                    // user ids are the accounts tested for permission.
                    Long bizPartnerId =
                        BizPartnerUtil.getBizPartnerBySupplier(dynamicObject.getLong("supplier_id"));
                    Set<Long> set = new HashSet<>(1);
                    set.add(bizPartnerId);
                    List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
                    boolean flag = false;
                    // Each user is checked against the bill's organization with the fixed
                    // arguments shown; the first result equal to 1 records the supplier in the map
                    // and ends the loop.
                    if (supUserIds.size() > 0) {
                        for (Long supUserId : supUserIds) {
                            rule =
                                PermissionServiceHelper.checkPermission(supUserId, inquiry.getLong("org.id"), "SE7/UZFDVIE",
                                    "quo_inquiry", "47150e89000000ac");
                            if (rule != null && rule.equals(1)) {
                                infoMap.put(dynamicObject.getLong("supplier_id"), rule);
                                flag = true;
                                break;
                            }
                        }
                    }
                    // Reported when no user is found or none returns 1. Example: a supplier on row
                    // 3 whose two users both lack the right yields one message naming row 3, the
                    // supplier name and the organization name.
                    if (!flag) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的询价查询权限时将无法查看本询价单，请先给供应商用户授予对应组织权限。",
                                        "SouInquirySubmitValidator_10",
                                        "scm-sou-opplugin", new Object[0]), i, dynamicObject.getString("supplier.name"),
                                inquiry.getString("org.name")));
                    }
                }
            }
        }


    }
}
