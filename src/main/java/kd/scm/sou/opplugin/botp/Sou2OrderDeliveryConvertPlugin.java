/*
 * Fills the delivery plan rows of each target entry from that entry's unit, quantity, base unit,
 * base quantity and delivery date once a conversion finishes. afterBuildQueryParemeter first adds
 * every needed key to the source query. afterConvert then walks each entry of each target main
 * entity and passes the plan rows it decides to fill to setValues. Both steps share the field-name
 * strings below, so renaming one must keep the query and the copy in step.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 下推时根据分录的单位、数量和交货日期填充计划明细
 */

public class Sou2OrderDeliveryConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Property keys shared by both methods: the first group is read from each entry and the plan
     * group is written into that entry's plan rows.
     */
    String unitField = "unit";
    String qtyField = "qty";
    String baseUnitField = "baseunit";
    String baseQtyField = "baseQty";
    // 需求日期 -> 计划交货日期
    String deliverDateField = "deliverdate";
    String planDeliverDateField = "plandeliverdate";
    String planUnitField = "planunit";
    String basePlanUnitField = "baseplanunit";
    String planQtyField = "planqty";
    String basePlanQtyField = "baseplanqty";
    String surplusQtyField = "surplusqty";
    String baseSurplusQtyField = "basesurplusqty";
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Both the entry keys and the plan keys are requested, so the converted data carries every
        // property that setValues reads or writes.
        super.afterBuildQueryParemeter(e);
        e.addSrcField(this.unitField);
        e.addSrcField(this.qtyField);
        e.addSrcField(this.baseUnitField);
        e.addSrcField(this.baseQtyField);
        e.addSrcField(this.deliverDateField);
        // 计划明细字段
        e.addSrcField(this.planDeliverDateField);
        e.addSrcField(this.planUnitField);
        e.addSrcField(this.basePlanUnitField);
        e.addSrcField(this.planQtyField);
        e.addSrcField(this.basePlanQtyField);
        e.addSrcField(this.surplusQtyField);
        e.addSrcField(this.baseSurplusQtyField);

    }

    @Override
    public void afterConvert(AfterConvertEventArgs evt) {
        ExtendedDataEntitySet entitySet = evt.getTargetExtDataEntitySet();
        // Only data entities of the target main type are processed; any other entity in the set is
        // ignored.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entities) {
            DynamicObject orderObj = entity.getDataEntity();
            DynamicObjectCollection rows = orderObj.getDynamicObjectCollection("billentry");
            for (DynamicObject row : rows) {
                DynamicObjectCollection deliveryCol = row.getDynamicObjectCollection("purbillentry_deliver");
                // An entry whose plan collection is null is left untouched.
                if(deliveryCol!=null){
                    if(deliveryCol.size()==0){
                        // 没有计划明细时新增一行
                        DynamicObject delivery = deliveryCol.addNew();
                        setValues(row,delivery);
                    }else if(deliveryCol.size()==1){
                        // A single existing plan row takes the entry's full quantity and date;
                        // several plan rows keep the quantities they were given.
                        for (DynamicObject delivery :deliveryCol) {
                            setValues(row,delivery);
                        }
                    }
                }
            }
        }
    }
    /**
     * Values are copied across with no unit conversion, and the remaining quantities start equal
     * to the planned ones: qty 10 and base qty 20 give planqty 10, surplusqty 10, baseplanqty 20
     * and basesurplusqty 20.
     */
    private void setValues(DynamicObject row,DynamicObject delivery){
        DynamicObject unit = row.getDynamicObject(unitField);
        BigDecimal qty = row.getBigDecimal(qtyField);
        DynamicObject baseUnit = row.getDynamicObject(baseUnitField);
        BigDecimal baseQty = row.getBigDecimal(baseQtyField);
        Date deliverDate = row.getDate(deliverDateField);
        delivery.set(planDeliverDateField, deliverDate);
        delivery.set(planUnitField, unit);
        delivery.set(basePlanUnitField, baseUnit);
        delivery.set(planQtyField, qty);
        delivery.set(basePlanQtyField, baseQty);
        delivery.set(surplusQtyField, qty);
        delivery.set(baseSurplusQtyField, baseQty);
    }
}
