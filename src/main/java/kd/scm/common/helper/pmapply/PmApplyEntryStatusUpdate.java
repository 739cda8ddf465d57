/*
 * execute runs in three steps. It groups the referenced request row ids by request id, then loads
 * only those requests with their row status. Finally it sets the status on matching rows and saves
 * only the requests that changed.
 */
package kd.scm.common.helper.pmapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源单据物料行（materialentry）通过 prbillid/prentryid 关联采购申请单（pm_purapplybill）的分录行（billentry），
 * 执行时把这些采购申请行的寻源状态（sourcestatus）改为 status 并保存。没有关联的采购申请时不做任何事。
 */
public class PmApplyEntryStatusUpdate implements PmApplyStatusUpdate {

	static final String PM_APPLY = "pm_purapplybill";

	private final String status;
	private final DynamicObject[] bills;

	public PmApplyEntryStatusUpdate(String status, DynamicObject[] bills) {
		// Null inputs become "" and an empty array, so execute needs no null checks. A null status
		// therefore writes "", which clears the request rows' status.
		this.status = status == null ? "" : status;
		this.bills = bills == null ? new DynamicObject[0] : bills;
	}

	@Override
	public void execute() {
		Map<Long, Set<String>> entryIdsByApply = new HashMap<>();
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
				String prBillId = row.getString("prbillid").trim();
				String prEntryId = row.getString("prentryid").trim();
				// Only rows with an all-digit request id and a non-empty row id are collected. For
				// example, " 1024 " trims to 1024 and is kept, while "" or "abc" is skipped and
				// never reaches Long.valueOf.
				if (prBillId.matches("\\d+") && !prEntryId.isEmpty()) {
					entryIdsByApply.computeIfAbsent(Long.valueOf(prBillId), k -> new HashSet<>()).add(prEntryId);
				}
			}
		}
		if (entryIdsByApply.isEmpty()) {
			return;
		}
		DynamicObject[] applies = BusinessDataServiceHelper.load(PM_APPLY, "id,billentry.sourcestatus",
				new QFilter[] { new QFilter("id", "in", entryIdsByApply.keySet()) });
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject apply : applies) {
			// prentryid is held as text, so each request row's primary key is turned into its
			// decimal string before the lookup.
			Set<String> entryIds = entryIdsByApply.get(apply.getLong("id"));
			boolean hit = false;
			for (DynamicObject row : apply.getDynamicObjectCollection("billentry")) {
				if (entryIds != null && entryIds.contains(String.valueOf(row.getPkValue()))) {
					row.set("sourcestatus", status);
					hit = true;
				}
			}
			if (hit) {
				changed.add(apply);
			}
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}
}
