/*
 * Recomputes base-unit quantities on existing bills. The operation's first data entity supplies a
 * bill type, whose number is used as the entity to query, and a date range.
 * beginOperationTransaction streams the ids of bills in that range that have an entry whose unit
 * differs from its basic unit. It passes them in batches to doSaveBaseQty, which reloads each
 * batch, fills every entry's basic unit and basic quantity through getDesQtyConv, and saves the
 * bills. For sou_quote it also fills the confirmed base quantity.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class SouUpdateBaseQtyOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billtype");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] dataEntities =  e.getDataEntities();
        // Only the first entity is read; its bill type and dates define the whole run, and any
        // further entities in the operation are not consulted.
        final DynamicObject data = dataEntities[0];
        final DynamicObject billType = data.getDynamicObject("billtype");
        final String entityName = billType.getString("number");

        // Both bounds are inclusive: billdate from startdate through enddate.
        final QFilter filter  = new QFilter("billdate", ">=", data.getDate("startdate"));
        filter.and("billdate", "<=", data.getDate("enddate"));

        // 只处理计量单位与基本单位不同的分录
        final String baseunitstr = "materialentry.basicunit";
        final String unitstr = "materialentry.unit";
        // The trailing true makes the right-hand side a field expression rather than a literal, so
        // the unit field is compared with the basic unit field of the same entry.
        final QFilter unitDiffFilter  = new QFilter(unitstr, "!=", baseunitstr, true);
        filter.and(unitDiffFilter);

        // Ids wait here until the set grows past 100. The add that reaches 101 triggers a save, so
        // full batches hold 101 ids and the remainder is saved after the loop.
        final Set<Long> ids  = new HashSet<>(1024);
        // try-with-resources closes the DataSet even when a batch save throws.
        try(final DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), entityName, "id", filter.toArray(), null)){
            while (dataset.hasNext()) {
	            final Row row = dataset.next();
	            // A bill with several matching entries can return several rows; the set keeps each
	            // id once within a batch.
	            ids.add(row.getLong("id"));
	            if(ids.size()>100) {
	                this.doSaveBaseQty(ids,entityName);
	                ids.clear();
	            }
            }
        }
        // Saves the last partial batch; when no bill matches, nothing is loaded or saved.
        if(ids.size()>0) {
            this.doSaveBaseQty(ids,entityName);
        }
	}

	private void doSaveBaseQty(final Set<Long> ids,final String entityName) {
        final QFilter filter  = new QFilter("id", "in", ids);
        // The material's base unit columns are loaded so an entry without a basic unit can fall
        // back to them. sou_quote also loads cfmqty and cfmbaseqty for the extra conversion.
        String selector = "id,materialentry.material,materialentry.material.baseunit.*,materialentry.basicunit,materialentry.unit,materialentry.basicunit.precisionaccount,materialentry.basicunit.unitPrecision,materialentry.basicqty,materialentry.qty";
        if("sou_quote".equals(entityName)) {
            selector = "id,materialentry.cfmqty,materialentry.cfmbaseqty,materialentry.material,materialentry.material.baseunit.*,materialentry.basicunit,materialentry.unit,materialentry.basicunit.precisionaccount,materialentry.basicunit.unitPrecision,materialentry.basicqty,materialentry.qty";
        }
        final DynamicObject[] billdatas = BusinessDataServiceHelper.load(entityName, selector, filter.toArray());
        DynamicObject material = null;
        DynamicObject baseunit = null;
        DynamicObject unit = null;
        for (final DynamicObject bill : billdatas) {
            final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            for (final DynamicObject entry : entrys) {
                // Every entry of a reloaded bill is recomputed, including entries whose units
                // already match; for those, getDesQtyConv returns the quantity unchanged.
                material = entry.getDynamicObject("material");
                baseunit = entry.getDynamicObject("basicunit");
                // A missing basic unit is taken from the material and written to the entry.
                // Without a material it stays null, and the quantity then becomes zero.
                if(baseunit ==null && material !=null) {
                    baseunit = material.getDynamicObject("baseunit");
                    entry.set("basicunit", baseunit);
                }
                unit= entry.getDynamicObject("unit");
                BigDecimal  baseqty = getDesQtyConv(material, unit,entry.getBigDecimal("qty"), baseunit);
                entry.set("basicqty", baseqty);
                if("sou_quote".equals(entityName)) {
                    BigDecimal cfmbaseqty = getDesQtyConv(material, unit,entry.getBigDecimal("cfmqty"), baseunit);
                    entry.set("cfmbaseqty", cfmbaseqty);
                }
            }
        }
        // The entity type comes from the first loaded bill, and the whole batch is saved in one
        // call.
        BusinessDataServiceHelper.save(billdatas[0].getDataEntityType(), billdatas);
    }

    /**
     * Converts srcQty from srcUnit to desUnit for the given material. Any null argument yields
     * zero, and equal unit keys return srcQty as is. Otherwise the conversion goes through
     * getDesmuCount. Example: 5 with the same source and target unit returns 5; a null material
     * returns 0 whatever the quantity.
     */
    public static BigDecimal getDesQtyConv(final DynamicObject material, final DynamicObject srcUnit, final BigDecimal srcQty, final DynamicObject desUnit) {
        BigDecimal qty  = BigDecimal.ZERO;
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            qty  = BigDecimal.ZERO;
        }
        else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            qty = srcQty;
        }
        else {
            // The conversion uses the material's masterid and the two units' id values.
            final Long materialId = material.getLong("masterid");
            qty = BaseDataServiceHelper.getDesmuCount(materialId, srcUnit.getLong("id"), srcQty, desUnit.getLong("id"));
        }
        return qty;
    }
}
