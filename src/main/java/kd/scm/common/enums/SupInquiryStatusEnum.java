/*
 * Supplier quote status codes shared by the quote head and the inquiry's supplier rows. They run
 * from quoted through the adoption outcomes to not quoted, and toString returns the stored letter.
 */
package kd.scm.common.enums;

/**
 * 供应商报价状态（sou_quote.bizstatus、sou_inquiry.entryentity.supentrystatus）
 */
public enum SupInquiryStatusEnum {
	/** 已报价 */ QUOTEDPRICE("A"),
	/** 已开标 */ OPENEDTHEBID("B"),
	/** 已采纳 */ HAVEADOPTED("C"),
	/** 部分采纳 */ PARTICALADOPTION("D"),
	/** 未采纳 */ NOTADOPTED("E"),
	/** 未报价 */ NOTQUOTEDPRICE("F");

	private final String val;

	SupInquiryStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}

	@Override
	public String toString() {
		return val;
	}
}
