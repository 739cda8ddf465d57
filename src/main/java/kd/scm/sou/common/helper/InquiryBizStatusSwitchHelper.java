/*
 * Moves inquiry material rows between business statuses and derives a header status from the row
 * statuses. The switch runs forward on compare and backward on delete, using the same info map.
 */
package kd.scm.sou.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;

/**
 * 询价单物料行业务状态切换
 */
public class InquiryBizStatusSwitchHelper {

	/**
	 * 物料行状态一致时，表头取该状态；状态不一致或没有状态时返回空，表头保持不变
	 */
	public static String calculateOverallStatus(Set<String> distinctEntryStatuses) {
		// Blank statuses are ignored. E.g. {"B", "", null} collapses to {"B"} and yields "B",
		// while {"B", "C"} yields an empty string.
		Set<String> statuses = new HashSet<>();
		for (String status : distinctEntryStatuses) {
			if (StringUtils.isNotBlank(status)) {
				statuses.add(status);
			}
		}
		return statuses.size() == 1 ? statuses.iterator().next() : "";
	}

	/**
	 * 切换 infos 中询价单物料行的业务状态：处于 status 的行切换到信息中的目标状态；
	 * 删除比价单时反向，处于目标状态的行退回 status
	 */
	public static void setInquiryEntryBizStatus(DynamicObject inquiry, Map<Long, CompareWriteBackInquiryEntryInfo> infos, String status, boolean isDelete) {
		for (DynamicObject row : inquiry.getDynamicObjectCollection("materialentry")) {
			CompareWriteBackInquiryEntryInfo info = infos.get(row.getLong("id"));
			if (info == null) {
				continue;
			}
			// Delete reverses the direction: rows in the info's target status go back to status.
			// Otherwise, rows in status move to the target.
			String fromStatus = isDelete ? info.getBizStatus() : status;
			String toStatus = isDelete ? status : info.getBizStatus();
			// Rows in any other status are left alone, so a row that has already moved on is not
			// overwritten. fromStatus must be non-null for this comparison.
			if (fromStatus.equals(row.getString("entrybizstatus"))) {
				row.set("entrybizstatus", toStatus);
			}
		}
	}
}
