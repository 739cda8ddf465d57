/*
 * Inquiry business status codes for the bill head and its material rows. The letters skip D, and
 * toString returns the stored code.
 */
package kd.scm.common.enums;

/**
 * 询价单业务状态（sou_inquiry.bizstatus、materialentry.entrybizstatus）
 */
public enum BizStatusEnum {
	/** 报价中 */ ENROLMENT("A"),
	/** 已开标 */ OPENEDTHEBID("B"),
	/** 已定标 */ CONFIRMED("C"),
	/** 已终止 */ END("E");

	private final String val;

	BizStatusEnum(String val) {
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
