/*
 * Maps each bid bill status to the single-letter code stored in bidstatus. toString returns the
 * code, so a constant can be used where the stored value is expected.
 */
package kd.scm.common.enums;

/**
 * 竞价单状态（sou_bidbill.bidstatus）
 */
public enum BidStatusEnum {
	/** 报名中 */ ENROLMENT("A"),
	/** 报名截止 */ DEADLINE("B"),
	/** 竞价中 */ BIDDING("C"),
	/** 评标中 */ EVALUATING("D"),
	/** 已定标 */ CONFIRMED("E"),
	/** 已执行 */ EXECUTED("F"),
	/** 已流标 */ END("G"),
	/** 已暂停 */ PAUSED("H");

	private final String val;

	BidStatusEnum(String val) {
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
