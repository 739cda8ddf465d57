/*
 * Writes the result of auditing or unauditing a compare bill onto the quotes, and maps the compare
 * bill's quote entries back to inquiry entries. updateQuoteBillInfo loads every quote sourced from
 * the given inquiry entries, marks each relevant row as adopted or not, derives the quote status
 * from the counts and saves. Its returned map lets callers set supplier status on the inquiry.
 * wrapCompareInquiryRelationByCondition asks the relation service for the inquiry entry behind
 * each quote entry and pairs it with a single target status. Both methods take the same map from
 * quote entry to compare entry.
 */
package kd.scm.sou.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 比价单审核/反审核时回写报价单、构建询价单分录关系
 */
public class CompareInfoHelper {

	/**
	 * 更新来源于这些询价单分录的全部报价单：
	 * 审核时，被比价单引用的报价单行为采纳，写入比价结果；其余行为未采纳；报价单业务状态为已采纳/部分采纳/未采纳。
	 * 反审核时清空比价结果，业务状态退回已开标。
	 *
	 * @param inquiryEntryIds 询价单分录ID
	 * @param quoteEntryIdToCompareEntry 报价单分录ID -> 比价单分录
	 * @return 供应商ID+询价单号+轮次 -> 询价单供应商分录的状态
	 */
	public static Map<String, String> updateQuoteBillInfo(Set<String> inquiryEntryIds, Map<Long, DynamicObject> quoteEntryIdToCompareEntry, boolean isAudit) {
		Map<String, String> adoptMap = new HashMap<>();
		Set<String> entryIds = new HashSet<>();
		for (String entryId : inquiryEntryIds) {
			// Blank and "0" IDs are dropped. If none remain, nothing is loaded or saved and an
			// empty map is returned.
			if (StringUtils.isNotBlank(entryId) && !"0".equals(entryId)) {
				entryIds.add(entryId);
			}
		}
		if (entryIds.isEmpty()) {
			return adoptMap;
		}
		QFilter filter = new QFilter("materialentry.srcentryid", "in", entryIds);
		// Quotes are loaded as full business objects with the listed fields, so they can be saved
		// after their rows change.
		DynamicObject[] quotes = BusinessDataServiceHelper.load("sou_quote",
				"id,bizstatus,supplier,inquiryno,turns,materialentry.srcentryid,materialentry.result,materialentry.cfmqty,materialentry.cfmprice,"
						+ "materialentry.cfmtaxprice,materialentry.cfmnote,materialentry.cfmtaxrateid,materialentry.cfmtaxrate",
				filter.toArray());
		for (DynamicObject quote : quotes) {
			int count = 0;
			int adoptCount = 0;
			for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
				// Only rows sourced from the given inquiry entries are changed and counted. Other
				// rows on the same quote keep their values.
				if (!entryIds.contains(row.getString("srcentryid"))) {
					continue;
				}
				count++;
				// When unauditing, no row is treated as adopted, so every counted row goes to the
				// clearing branch.
				DynamicObject compareEntry = isAudit ? quoteEntryIdToCompareEntry.get(row.getLong("id")) : null;
				if (compareEntry != null) {
					adoptCount++;
					row.set("result", "1");
					row.set("cfmqty", compareEntry.getBigDecimal("qty"));
					row.set("cfmprice", compareEntry.getBigDecimal("price"));
					row.set("cfmtaxprice", compareEntry.getBigDecimal("taxprice"));
					row.set("cfmnote", compareEntry.getString("note"));
					row.set("cfmtaxrateid", compareEntry.get("taxrateid"));
					row.set("cfmtaxrate", compareEntry.getBigDecimal("taxrate"));
				} else {
					// 未采纳或反审核：清空比价结果
					row.set("result", isAudit ? "0" : null);
					row.set("cfmqty", BigDecimal.ZERO);
					row.set("cfmprice", BigDecimal.ZERO);
					row.set("cfmtaxprice", BigDecimal.ZERO);
					row.set("cfmnote", "");
					row.set("cfmtaxrateid", null);
					row.set("cfmtaxrate", null);
				}
			}
			String bizStatus;
			// The status comes from the counted rows. E.g. 3 counted and 3 adopted gives
			// HAVEADOPTED, 1 of 3 gives PARTICALADOPTION, and 0 gives NOTADOPTED. Unaudit always
			// gives OPENEDTHEBID.
			if (!isAudit) {
				bizStatus = SupInquiryStatusEnum.OPENEDTHEBID.getVal();
			} else if (adoptCount == 0) {
				bizStatus = SupInquiryStatusEnum.NOTADOPTED.getVal();
			} else if (adoptCount == count) {
				bizStatus = SupInquiryStatusEnum.HAVEADOPTED.getVal();
			} else {
				bizStatus = SupInquiryStatusEnum.PARTICALADOPTION.getVal();
			}
			quote.set("bizstatus", bizStatus);
			// The key joins supplier ID, inquiry number and round with no separator, e.g. 1001,
			// INQ-01 and 1 give "1001INQ-011". Quotes that share all three overwrite each other,
			// leaving the last quote's status.
			adoptMap.put(quote.getLong("supplier_id") + quote.getString("inquiryno") + quote.getString("turns"), bizStatus);
		}
		if (quotes.length > 0) {
			// All quotes are saved in one call after every row has been updated.
			SaveServiceHelper.save(quotes);
		}
		return adoptMap;
	}

	/**
	 * 按比价单引用的报价单分录找到来源询价单分录
	 *
	 * @param quoteEntryIdToCompareEntry 报价单分录ID -> 比价单分录
	 * @param bizStatus 询价单分录的目标业务状态
	 * @return 询价单分录ID -> 回写信息
	 */
	public static Map<Long, CompareWriteBackInquiryEntryInfo> wrapCompareInquiryRelationByCondition(Set<Long> quoteBillIds, Map<Long, DynamicObject> quoteEntryIdToCompareEntry, String bizStatus) {
		Map<Long, CompareWriteBackInquiryEntryInfo> result = new HashMap<>();
		ISouInquiryRelationService service = (ISouInquiryRelationService) ServiceFactory.getService(ISouInquiryRelationService.class);
		// The relation is keyed by inquiry entry ID, and each list holds the quote entries sourced
		// from that entry.
		Map<Long, List<SouEntryPairInfo>> relation = service.getInquiryAndQuoteRelation(quoteBillIds, quoteEntryIdToCompareEntry.keySet());
		for (Map.Entry<Long, List<SouEntryPairInfo>> entry : relation.entrySet()) {
			// The first pair supplies the inquiry bill ID, and every inquiry entry gets the same
			// bizStatus.
			result.put(entry.getKey(), new CompareWriteBackInquiryEntryInfo(entry.getValue().get(0).getSrcBillId(), bizStatus));
		}
		return result;
	}
}
