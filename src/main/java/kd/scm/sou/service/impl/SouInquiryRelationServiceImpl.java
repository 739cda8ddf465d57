/*
 * Builds pairs of inquiry entry and quote entry from the source fields on quote rows, then groups
 * them two ways. Both public methods use queryPairs, which reads one row per quote entry of the
 * given quotes and keeps only the requested entries that have a source. One method groups by quote
 * entry and the other by inquiry entry.
 */
package kd.scm.sou.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 报价单分录的 srcbillid/srcentryid 记录其来源的询价单及询价单分录
 */
public class SouInquiryRelationServiceImpl implements ISouInquiryRelationService {

	@Override
	public Map<Long, List<SouEntryPairInfo>> getQuoteInquiryRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds) {
		Map<Long, List<SouEntryPairInfo>> result = new HashMap<>();
		for (SouEntryPairInfo pair : queryPairs(quoteBillIds, quoteEntryIds)) {
			// Each query row is one quote entry with a single source, so each list here holds one
			// pair.
			result.computeIfAbsent(pair.getTargetEntryId(), k -> new ArrayList<>()).add(pair);
		}
		return result;
	}

	@Override
	public Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds) {
		Map<Long, List<SouEntryPairInfo>> result = new HashMap<>();
		for (SouEntryPairInfo pair : queryPairs(quoteBillIds, quoteEntryIds)) {
			// Several quotes can come from one inquiry entry. E.g. three suppliers quoting entry
			// 501 give 501 -> three pairs.
			result.computeIfAbsent(pair.getSrcEntryId(), k -> new ArrayList<>()).add(pair);
		}
		return result;
	}

	/**
	 * 查询报价单分录与询价单分录的对应关系，没有来源分录的报价单分录不返回
	 */
	private List<SouEntryPairInfo> queryPairs(Set<Long> quoteBillIds, Set<Long> quoteEntryIds) {
		List<SouEntryPairInfo> pairs = new ArrayList<>();
		// If either set is empty, an empty list is returned without querying.
		if (quoteBillIds.isEmpty() || quoteEntryIds.isEmpty()) {
			return pairs;
		}
		// The filter uses bill IDs only. Entry IDs are matched in memory below, so every entry of
		// those quotes is fetched.
		QFilter filter = new QFilter("id", "in", quoteBillIds);
		for (DynamicObject row : QueryServiceHelper.query("sou_quote",
				"id,materialentry.id,materialentry.srcbillid,materialentry.srcentryid", filter.toArray())) {
			long entryId = row.getLong("materialentry.id");
			long srcEntryId = row.getLong("materialentry.srcentryid");
			// A srcentryid of 0 means the entry has no source, so such rows are dropped even when
			// they were requested.
			if (srcEntryId != 0 && quoteEntryIds.contains(entryId)) {
				pairs.add(new SouEntryPairInfo(row.getLong("materialentry.srcbillid"), srcEntryId, entryId));
			}
		}
		return pairs;
	}
}
