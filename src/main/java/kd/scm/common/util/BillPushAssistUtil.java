/*
 * Copies the quote round and count from an inquiry's supplier row onto the quote bills pushed from
 * that inquiry.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 下推辅助
 */
public class BillPushAssistUtil {

	/**
	 * 填写报价轮次：从询价单（srcEntity，按 inquiryNo）中找到 supplierIds 第一个供应商的参与供应商行，
	 * 把它的报价轮次（entryturns）、报价次数（entrycount）写到报价单头的 turns、entrycount 及物料行的 quoturns；
	 * 行上为空时取询价单的 turns。
	 */
	public static void processTurnsCountInfo(String srcEntity, DynamicObject[] quoteBills, String inquiryNo, List<Long> supplierIds) {
		// With no suppliers or no quote bills there is nothing to fill, so no inquiry is loaded.
		if (supplierIds == null || supplierIds.isEmpty() || quoteBills == null || quoteBills.length == 0) {
			return;
		}
		DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(srcEntity, "turns,entryentity.supplier,entryentity.entryturns,entryentity.entrycount",
				new QFilter[] { new QFilter("billno", "=", inquiryNo) });
		if (inquiry == null) {
			return;
		}
		String turns = inquiry.getString("turns");
		// Both values start from the inquiry head turns. If the supplier row is missing or its
		// fields are empty, turns and count both get the head round.
		String count = turns;
		// Only the first supplier id is used. For example, ids [7, 9] read only supplier 7's row.
		long supplierId = supplierIds.get(0);
		for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
			if (row.getLong("supplier_id") == supplierId) {
				if (!row.getString("entryturns").isEmpty()) {
					turns = row.getString("entryturns");
				}
				if (!row.getString("entrycount").isEmpty()) {
					count = row.getString("entrycount");
				}
				// The first row for that supplier decides, and later rows for the same supplier
				// are ignored.
				break;
			}
		}
		// Every quote bill gets the same values, and each material row repeats the turns as
		// quoturns.
		for (DynamicObject quote : quoteBills) {
			quote.set("turns", turns);
			quote.set("entrycount", count);
			for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
				row.set("quoturns", turns);
			}
		}
	}
}
