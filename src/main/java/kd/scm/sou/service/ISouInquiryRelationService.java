package kd.scm.sou.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 报价单与询价单的分录关系服务
 */
public interface ISouInquiryRelationService {

	/**
	 * @return 报价单分录ID -> 该分录来源的询价单分录
	 */
	Map<Long, List<SouEntryPairInfo>> getQuoteInquiryRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds);

	/**
	 * @return 询价单分录ID -> 来源于该分录的报价单分录
	 */
	Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds);
}
