/*
 * Holds only the audited bill status code. toString yields the stored code rather than the
 * constant name.
 */
package kd.scm.common.enums;

/**
 * 单据状态（billstatus）：A 暂存、B 已提交、C 已审核
 */
public enum BillStatusEnum {
	AUDIT("C");

	private final String val;

	BillStatusEnum(String val) {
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
