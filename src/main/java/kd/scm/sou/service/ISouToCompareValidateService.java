package kd.scm.sou.service;

import java.util.Map;

import kd.scm.sou.common.entity.SouInquiryValidateInfo;

/**
 * 创建比价单时按询价单分录校验
 */
public interface ISouToCompareValidateService {

	/**
	 * @param quoteEntryIdToInquiryEntryId 报价单分录ID -> 询价单分录ID
	 * @param compareBillId 不参与校验的比价单ID，为空时全部参与
	 */
	SouInquiryValidateInfo validateCompareInfo(Map<Long, Long> quoteEntryIdToInquiryEntryId, String compareBillId);
}
