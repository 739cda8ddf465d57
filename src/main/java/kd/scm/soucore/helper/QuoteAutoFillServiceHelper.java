/*
 * Fills each quote row's last winning price from audited compare bills. It gathers the quotes'
 * material IDs, picks one compare row per material, then writes that row's tax price and bill ID
 * onto every quote row with the same material.
 */
package kd.scm.soucore.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 报价单自动填充
 */
public class QuoteAutoFillServiceHelper {

	/**
	 * 填充前期价格：报价单物料行的上次中标价（lastwinprice）及其比价单（lastwinbillid），
	 * 取该物料最近一张已审核比价单的含税单价。
	 *
	 * @param autoBillNoMap 物料ID -> 指定取价的比价单号，未指定的物料取最近一张
	 */
	public static void autoFillLastPriceMap(List<DynamicObject> quotes, Map<String, String> autoBillNoMap) {
		Set<Long> materialIds = new HashSet<>();
		for (DynamicObject quote : quotes) {
			for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
				// Rows without a material are skipped. If no material remains, no query runs and
				// the quotes stay unchanged.
				if (row.getLong("material_id") != 0) {
					materialIds.add(row.getLong("material_id"));
				}
			}
		}
		if (materialIds.isEmpty()) {
			return;
		}
		// 物料ID -> 最近一张已审核比价单的物料行
		Map<Long, DynamicObject> lastWinRows = new HashMap<>();
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(new QFilter("materialentry.material", "in", materialIds));
		for (DynamicObject row : QueryServiceHelper.query("sou_compare", "id,billno,materialentry.material,materialentry.taxprice", filter.toArray())) {
			long materialId = row.getLong("materialentry.material");
			// autoBillNoMap is keyed by the material ID as a string. When a bill number is set for
			// a material, rows from other compare bills are ignored for that material.
			String billNo = autoBillNoMap.get(String.valueOf(materialId));
			if (billNo != null && !billNo.equals(row.getString("billno"))) {
				continue;
			}
			DynamicObject lastRow = lastWinRows.get(materialId);
			// Among the remaining rows, the one with the highest compare bill ID is taken as the
			// most recent. E.g. if bills 120 and 135 both price a material, 135 is picked.
			if (lastRow == null || lastRow.getLong("id") < row.getLong("id")) {
				lastWinRows.put(materialId, row);
			}
		}
		for (DynamicObject quote : quotes) {
			for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
				DynamicObject lastRow = lastWinRows.get(row.getLong("material_id"));
				// Quote rows whose material has no matching compare row keep their existing
				// lastwinprice and lastwinbillid.
				if (lastRow != null) {
					row.set("lastwinprice", lastRow.getBigDecimal("materialentry.taxprice"));
					row.set("lastwinbillid", lastRow.getLong("id"));
				}
			}
		}
	}
}
