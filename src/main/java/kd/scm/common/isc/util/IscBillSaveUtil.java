/*
 * Fills defaults on newly imported bills before save. beforeAddEntity sets the head status and
 * date that the import left blank. afterAddEntity links material rows to purchase requests through
 * their source ids. Both look up import data by the lowercased bill number.
 */
package kd.scm.common.isc.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 集成服务云导入的新单据（库中尚无其单号）的保存前处理。
 * headDataMap 键为小写单号，entryDataMap 键为 小写单号_行号，值为导入的单据头/物料行数据。
 */
abstract class IscBillSaveUtil {

	/** 单据头：导入数据未给出单据状态、单据日期时取默认（暂存、当前时间） */
	public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		for (DynamicObject bill : bills) {
			// Bills whose number has no head data are left untouched.
			Map<String, Object> head = headDataMap.get(bill.getString("billno").toLowerCase());
			if (head == null) {
				continue;
			}
			if (isEmpty(head.get("billstatus"))) {
				bill.set("billstatus", "A");
			}
			if (isEmpty(head.get("billdate"))) {
				bill.set("billdate", TimeServiceHelper.now());
			}
		}
	}

	/** 物料行：未关联采购申请的行以其来源单据、来源分录作为采购申请关联（prbillid/prentryid） */
	public void afterAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		for (DynamicObject bill : bills) {
			String number = bill.getString("billno").toLowerCase();
			for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
				// The key joins the lowercased number and the row sequence. For example, bill
				// "QD-01" row 2 looks up "qd-01_2".
				Map<String, Object> entry = entryDataMap.get(number + "_" + row.get("seq"));
				if (entry != null && isEmpty(entry.get("prbillid"))) {
					row.set("prbillid", row.getString("srcbillid"));
					row.set("prentryid", row.getString("srcentryid"));
				}
			}
		}
	}

	/**
	 * A value made only of whitespace counts as empty, so " " also gets the default.
	 */
	private static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
