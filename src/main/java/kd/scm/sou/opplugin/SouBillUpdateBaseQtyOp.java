/*
 * Recomputes the base-unit quantity on each material entry inside the operation's transaction. The
 * field list in onPreparePropertys loads each entry's material, units and quantities, plus the
 * confirmed quantities for quote entities. doSaveBaseQty then converts the entry quantity into the
 * base unit with getDesQtyConv. Quote bills also get their confirmed quantity converted.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SouBillUpdateBaseQtyOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(SouBillUpdateBaseQtyOp.class.getName());

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("materialentry.material");
		e.getFieldKeys().add("materialentry.material.masterid");
		e.getFieldKeys().add("materialentry.material.baseunit.*");
		e.getFieldKeys().add("materialentry.basicunit");
		e.getFieldKeys().add("materialentry.unit");
		e.getFieldKeys().add("materialentry.basicunit.precisionaccount");
		e.getFieldKeys().add("materialentry.basicunit.unitPrecision");
		e.getFieldKeys().add("materialentry.basicqty");
		e.getFieldKeys().add("materialentry.qty");
		// The confirmed-quantity fields are loaded only for the two quote entities. doSaveBaseQty
		// applies the same entity test before it reads them.
		if ("sou_quote".equals(billEntityType.getName()) || "quo_quote".equals(billEntityType.getName())) {
			e.getFieldKeys().add("materialentry.cfmqty");
			e.getFieldKeys().add("materialentry.cfmbaseqty");
		}
	}

	/**
	 * 设置基本单位数量（数量转为按所换算比例基本单位）
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dyns = e.getDataEntities();
		doSaveBaseQty(dyns);

	}

	/**
	 * @Description 业务单保存基本单位数量
	 */
	private void doSaveBaseQty(DynamicObject[] dyns) {
		DynamicObject material = null;
		DynamicObject baseunit = null;
		DynamicObject unit = null;
		for (DynamicObject bill : dyns) {
			// 分录
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entrys) {
				BigDecimal baseqty = entry.getBigDecimal("basicqty");
				// This depends only on the operation option, not on the row. During an import
				// every row is recomputed, even rows that already hold a base quantity.
				boolean isimport = getOption().containsVariable("importtype");
				baseunit = entry.getDynamicObject("basicunit");
				// Outside import, a row keeps its stored basicqty when it has a base unit and a
				// nonzero base quantity. Rows missing either, or holding 0, are recomputed.
				if (isimport || baseunit == null || baseqty == null || BigDecimal.ZERO.compareTo(baseqty) == 0) {
					material = entry.getDynamicObject("material");

					// A missing base unit is taken from the material's base unit and written back
					// to the row before the conversion runs.
					if (baseunit == null && material != null) {
						baseunit = material.getDynamicObject("baseunit");
						entry.set("basicunit", baseunit);
					}
					unit = entry.getDynamicObject("unit");

					baseqty = getDesQtyConv(material, unit, entry.getBigDecimal("qty"), baseunit);
					entry.set("basicqty", baseqty);

					// 报价单同时换算确认数量
					if ("sou_quote".equals(billEntityType.getName()) || "quo_quote".equals(billEntityType.getName())) {
						// The confirmed quantity uses the same material, unit and base unit as
						// qty. A null cfmqty therefore yields 0.
						BigDecimal cfmbaseqty = getDesQtyConv(material, unit, entry.getBigDecimal("cfmqty"), baseunit);
						entry.set("cfmbaseqty", cfmbaseqty);
					}
				}
			}
		}

	}

	/**
	 * 得到转换后的数量
	 *
	 * @param material 物料
	 * @param srcUnit  原始单位
	 * @param srcQty   原始数量
	 * @param desUnit  目标单位
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		// Returns 0 if any argument is null. It returns srcQty unchanged when both units have the
		// same primary key. Otherwise the platform's multi-unit conversion for the material's
		// master id is used. Example: 10 in unit 5 converted to unit 7 calls
		// getDesmuCount(masterid, 5, 10, 7).
		BigDecimal qty = BigDecimal.ZERO;
		if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
			qty = BigDecimal.ZERO;
		} else {
			if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
				qty = srcQty;
			} else {
				Long materialId = material.getLong("masterid");
				qty = BaseDataServiceHelper.getDesmuCount(materialId, srcUnit.getLong("id"), srcQty,
						desUnit.getLong("id"));
			}
		}
		return qty;
	}

}
