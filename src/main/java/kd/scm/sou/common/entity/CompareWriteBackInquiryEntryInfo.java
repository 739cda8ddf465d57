/*
 * Immutable pair of an inquiry bill ID and a target business status. Helpers key it by inquiry
 * entry ID when compare results are written back.
 */
package kd.scm.sou.common.entity;

/**
 * 比价单回写询价单分录的信息：询价单分录所属的询价单及分录要切换到的业务状态
 */
public class CompareWriteBackInquiryEntryInfo {

	/** 询价单ID */
	private Long inquiryId;

	/** 分录目标业务状态 */
	private String bizStatus;

	public CompareWriteBackInquiryEntryInfo(Long inquiryId, String bizStatus) {
		this.inquiryId = inquiryId;
		this.bizStatus = bizStatus;
	}

	public Long getInquiryId() {
		return inquiryId;
	}

	public String getBizStatus() {
		return bizStatus;
	}
}
