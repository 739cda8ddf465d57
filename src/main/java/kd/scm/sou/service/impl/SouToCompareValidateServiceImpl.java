/*
 * Checks each inquiry entry for an existing submitted or audited compare bill. It first maps every
 * quote entry sourced from the requested inquiry entries back to its inquiry entry. It then scans
 * compare bills in status B or C, whose rows point to quote entries through srcentryid, and marks
 * the inquiry entries they reach. Every requested inquiry entry gets a status, so callers can look
 * up any of them.
 */
package kd.scm.sou.service.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.service.ISouToCompareValidateService;

/**
 * 一个询价单分录只能有一张“已提交”或“已审核”的比价单：
 * 找出同一询价单分录下的全部报价单分录，再看引用这些报价单分录的比价单状态
 */
public class SouToCompareValidateServiceImpl implements ISouToCompareValidateService {

	@Override
	public SouInquiryValidateInfo validateCompareInfo(Map<Long, Long> quoteEntryIdToInquiryEntryId, String compareBillId) {
		SouInquiryValidateInfo info = new SouInquiryValidateInfo();
		// Only the map's values are used. The quote entry keys are ignored, because the quotes of
		// each inquiry entry are found again by query.
		Set<Long> inquiryEntryIds = new HashSet<>(quoteEntryIdToInquiryEntryId.values());
		if (inquiryEntryIds.isEmpty()) {
			return info;
		}
		// 同一询价单分录下的全部报价单分录：报价单分录ID -> 询价单分录ID
		Map<String, Long> quoteEntryMap = new HashMap<>();
		QFilter quoteFilter = new QFilter("materialentry.srcentryid", "in", inquiryEntryIds);
		for (DynamicObject row : QueryServiceHelper.query("sou_quote", "materialentry.id,materialentry.srcentryid", quoteFilter.toArray())) {
			// Quote entry IDs are stored as strings so they can be matched directly against the
			// srcentryid string read from compare rows.
			quoteEntryMap.put(row.getString("materialentry.id"), row.getLong("materialentry.srcentryid"));
		}
		// 已被“已提交”或“已审核”的比价单引用的询价单分录
		Set<Long> comparedEntryIds = new HashSet<>();
		QFilter compareFilter = new QFilter("billstatus", "in", Arrays.asList("B", "C"));
		// This query filters only by status, so it reads every row of every submitted or audited
		// compare bill.
		for (DynamicObject row : QueryServiceHelper.query("sou_compare", "id,materialentry.srcentryid", compareFilter.toArray())) {
			// Rows of the excluded compare bill are skipped, so a bill that is checked again does
			// not block itself.
			if (StringUtils.isNotBlank(compareBillId) && compareBillId.equals(row.getString("id"))) {
				continue;
			}
			Long inquiryEntryId = quoteEntryMap.get(row.getString("materialentry.srcentryid"));
			if (inquiryEntryId != null) {
				comparedEntryIds.add(inquiryEntryId);
			}
		}
		for (Long inquiryEntryId : inquiryEntryIds) {
			// E.g. for inquiry entries 1 and 2, where only 2 is reached by a compare row, the
			// result is 1 -> "C" and 2 -> "B".
			String status = comparedEntryIds.contains(inquiryEntryId) ? SouEntryValidateInfo.STATUS_COMPARED : SouEntryValidateInfo.STATUS_PASS;
			info.getSouEntryValidateInfoMap().put(inquiryEntryId, new SouEntryValidateInfo(status));
		}
		return info;
	}
}
