/*
 * Supplier row status codes on a bid bill, covering qualification review and deposit states.
 * getVal and toString both return the stored letter.
 */
package kd.scm.common.enums;

/**
 * 竞价供应商状态（sou_bidbill.supquoentry.supentrystatus）
 */
public enum SupBidStatusEnum {
	/** 资审中 */ BEEXAMINING("A"),
	/** 已资审 */ BEENEXAMINED("B"),
	/** 资审未通过 */ HAVEREFUSED("C"),
	/** 已交保证金 */ RECEIPTDEPOSIT("D"),
	/** 未交保证金 */ REFUSEDEPOSIT("E");

	private final String val;

	SupBidStatusEnum(String val) {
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
