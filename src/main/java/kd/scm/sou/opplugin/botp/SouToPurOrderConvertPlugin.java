/*
 * Converts sourcing compare bills into purchase orders. beforeBuildRowCondition blocks the
 * conversion when a selected compare bill points to an inquiry whose business status is END.
 * afterConvert first fills base and auxiliary units and quantities on each order entry. It then
 * sends all orders together to the PurOrderService batchSetPODefValue business service and loads
 * the returned bills back into the target set.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouToPurOrderConvertPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(SouToPurOrderConvertPlugin.class);

    /*
     * (non-Javadoc)
     * @see kd.bos.entity.botp.plugin.AbstractConvertPlugIn#beforeBuildRowCondition
     * (kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs)
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        if (e.getSelectedRows().isEmpty()) {
            return;
        }

        List<ListSelectedRow> selectedRows = e.getSelectedRows();

        for (ListSelectedRow selectedRow : selectedRows) {
            // The selected row's primary key is taken to be the compare bill id as a Long.
            Long souComparePkId = (Long) selectedRow.getPrimaryKeyValue();
            QFilter qFilter1 = new QFilter("id", "=", souComparePkId);
            DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare",
                    "id,inquiryno", new QFilter[]{qFilter1});

            // Compare bills without an inquiry number skip the termination check.
            if (souCompareDyn != null && !StringUtils.isEmpty(souCompareDyn.getString("inquiryno"))) {
                String inquiryNo = souCompareDyn.getString("inquiryno");
                QFilter qFilter2 = new QFilter("billno", "=", inquiryNo);
                qFilter2.and(new QFilter("bizstatus", "=", BizStatusEnum.END.getVal()));
                DynamicObject souInquiryDyn = QueryServiceHelper.queryOne("sou_inquiry", "id",
                        new QFilter[]{qFilter2});
                if (souInquiryDyn != null) {

                    e.setCustFilterDesc(ResManager.loadKDString(
                            "该询价单已经终止，不允许生成下游单据。", "SouToPurOrderConvertPlugin_0",
                            "scm-sou-opplugin", new Object[0]));
                    // The expression false makes the row condition match nothing. One ended
                    // inquiry therefore stops rows being built for the whole selection, and the
                    // later loop passes cannot undo it.
                    e.setCustFilterExpression("false");
                }
            }

        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<DynamicObject>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            dealBaseQty(bill);
            bills.add(bill);
        }
        // The service returns the adjusted bills, replacing the local list. If it returns null or
        // an empty list, the target set keeps the entities as dealBaseQty left them.
        bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                "PurOrderService", "batchSetPODefValue", new Object[]{bills});
        if (bills != null && bills.size() > 0) {
            // Parse loads the returned objects into the target set, so the service's default
            // values end up in the converted orders.
            e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]),
                    getTgtMainType());
        }
    }

    /**
     * Base and auxiliary units come from the material master and are set whenever a material is
     * present, even when they are null. Quantities are converted only when qty, the entry unit and
     * the base unit all exist.
     */
    private void dealBaseQty(DynamicObject bill) {
        final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            BigDecimal qty = entry.getBigDecimal("qty");
            DynamicObject material = entry.getDynamicObject("material.masterid");
            DynamicObject unit = entry.getDynamicObject("unit");
            if (material != null) {
                DynamicObject baseUnit = material.getDynamicObject("baseunit");
                DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");

                entry.set("baseunit", baseUnit);
                entry.set("auxunit", auxptyUnit);

                if (qty != null && unit != null && baseUnit != null) {

                    // For example, 10 boxes where the material's rules make one box twelve pieces
                    // gives a base quantity of 120.
                    BigDecimal baseQty = CommonUtil.getDesQtyConv(material, unit, qty, baseUnit);
                    entry.set("baseqty", baseQty);
                    if (auxptyUnit != null) {
                        // 根据单位换算规则换算数量,以物料为维度,CommonUtil内部方法
                        BigDecimal auxQty =
                                CommonUtil.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
                        entry.set("auxqty", auxQty);
                    }
                }
            }
        }
    }
}
