/*
 * Finishes supplier quotes generated by pushing an inquiry down. The quote_source option variable
 * decides the path. When it is "sou", each quote's origin is only marked "2". Otherwise the
 * current user's business person becomes the contacter, and any quote without supplier, contacter
 * and business partner gets the first supplier linked to the user for the organisation, narrowed
 * by removeSups to the inquiry's current-turn suppliers. Previous prices are then filled using the
 * autoBillNoMap variable. Numbering and clearing of business status happen only for the
 * sou_inquiry to sou_quote conversion.
 */
package kd.scm.sou.opplugin.botp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.soucore.helper.QuoteAutoFillServiceHelper;

/**
 * description: SouInquiryToQuotePlugin 询价单下推供应商报价单
 */
public class SouInquiryToQuotePlugin extends AbstractConvertPlugIn {

    private static Log log = LogFactory.getLog(SouInquiryToQuotePlugin.class);

    /**
     * orgId ends up as the organisation of the last quote and is used to pick the contacter. The
     * supplier lookup instead uses the first quote's organisation and inquiry number, so all
     * quotes in one call are filled from that single inquiry and organisation.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        Long contacterId = null; // 自动填写联系人
        long orgId = 0;
        long currUserId = RequestContext.get().getCurrUserId(); // 当前用户

        // 获取操作参数
        OperateOption option = getOption();
        Map<String, String> autoBillNoMap = new HashMap<>();
        String appId = null;
        if (option.getVariables().containsKey("quote_source")) {
            appId = option.getVariableValue("quote_source");
        }
        // autoBillNoMap arrives as a JSON string; if parsing fails the error is logged and the
        // empty map is kept, so price filling still runs.
        if (option.containsVariable("autoBillNoMap")) {
            String autoBillNoMapStr = option.getVariableValue("autoBillNoMap");
            try {
                autoBillNoMap = JacksonJsonUtil.fromJSON(autoBillNoMapStr, Map.class);
            } catch (IOException ioe) {
                log.error("autoFillNos json Exception：" + ioe.getMessage());
            }
        }

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

        // 源单和目标单
        String srcEntityKey = getSrcMainType().toString();
        String tgtEntityKey = getTgtMainType().toString();
        boolean isInquiryToQuote = srcEntityKey.equals("sou_inquiry") && tgtEntityKey.equals("sou_quote");

        // 单据集合
        List<DynamicObject> bills = new ArrayList<>(16);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // 赋予编码
            if (isInquiryToQuote && StringUtils.isBlank(bill.getString("billno"))) {
                String readNumber = CodeRuleServiceHelper.getNumber("quo_quote", bill, bill.getString("org.id"));
                bill.set("billno", readNumber);
            }
            orgId = bill.getLong("org.id");
            // 目标单据清空业务状态
            if (isInquiryToQuote) {
                bill.set("bizstatus", null);
            }

            bills.add(bill);
        }

        // Any appId other than "sou", including null when the variable is absent, takes the
        // auto-fill path.
        if (!"sou".equals(appId)) {
            // 自动填写联系人
            QFilter userFilter = new QFilter("user", "=", currUserId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            DynamicObjectCollection personDyns = QueryServiceHelper.query("scp_bizperson", "id,user,org.id",
                    new QFilter[] { userFilter, enableFilter, statusFilter }, "id");
            if (null != personDyns && !personDyns.isEmpty()) {
                // The query is ordered by id and the loop keeps overwriting, so when several of
                // the user's business persons match orgId, the one with the largest id wins; with
                // no match contacterId stays null.
                for (DynamicObject personDyn : personDyns) {
                    if (personDyn.getLong("org.id") == orgId) {
                        contacterId = personDyn.getLong("id");
                    }
                }
            }

            if (bills.isEmpty()) {
                return;
            }

            // 取当前用户在该组织下对应的供应商
            DynamicObject quoteBill = bills.get(0);
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(
                    quoteBill.getLong("org.id"));
            String inquiryno = quoteBill.getString("inquiryno");
            removeSups(inquiryno, supIdList);
            // 从数据库里取出供应商,填入报价单上
            // [supplierId, supplier]
            Map<Object, DynamicObject> supMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                    new QFilter[] { new QFilter("id", "in", supIdList) });

            for (DynamicObject bill : bills) {
                // The mapped contacter, supplier and business partner are read before contacter_id
                // is overwritten, so the fill-in condition sees the mapped values; an id of 0
                // means the field was empty.
                long contacter = bill.getLong("contacter_id");
                long supplier = bill.getLong("supplier_id");
                long bizpartner = bill.getLong("bizpartner_id");
                bill.set("contacter_id", contacterId);
                // supIdList至少有一个供应商
                // 目标单上没有供应商/联系人/业务往来单位
                if (supIdList != null && supIdList.size() >= 1 && contacter == 0 && supplier == 0 && bizpartner == 0) {
                    bill.set("supplier", supMap.get(supIdList.get(0)));
                    bill.set("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(supIdList.get(0)));
                    // 填写报价上手次
                    BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", new DynamicObject[] { bill },
                            bill.getString("inquiryno"), supIdList);
                }
            }

            // 填充前期价格
            QuoteAutoFillServiceHelper.autoFillLastPriceMap(bills, autoBillNoMap);
        } else {
            for (DynamicObject bill : bills) {
                bill.set("origin", "2");
            }
        }
    }

    // 除去不在供应商范围的供应商
    private void removeSups(String inquiryNo, List<Long> supIdList) {
        QFilter filter = new QFilter("billno", "=", inquiryNo);
        DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle("sou_inquiry",
                "supscope,turns,entryentity.supplier,entryentity.entryturns", filter.toArray());
        String supscope = inquiryBill.getString("supscope");
        if (null != supscope && !supscope.isEmpty() && "2".equals(supscope)) {
            String turns = inquiryBill.getString("turns");
            // inscopeSups: 保存供应商范围内的供应商
            ArrayList<Long> inscopeSups = new ArrayList<>();
            DynamicObjectCollection entryentity = inquiryBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                if (turns.equals(entry.getString("entryturns"))) {
                    inscopeSups.add(entry.getLong("supplier.id"));
                }
            }
            if (!inscopeSups.isEmpty()) {
                supIdList.removeIf(n -> !inscopeSups.contains(n));
            }
        }
    }
}
