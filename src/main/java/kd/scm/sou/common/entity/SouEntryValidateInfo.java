/*
 * Holds one inquiry entry's validation status. The validation service sets it to STATUS_COMPARED
 * or STATUS_PASS, and it is not changed afterwards.
 */
package kd.scm.sou.common.entity;

/**
 * 询价单分录的比价校验结果
 */
public class SouEntryValidateInfo {

	/** 校验通过 */
	public static final String STATUS_PASS = "C";

	/** 已有“已提交”或“已审核”的比价单 */
	public static final String STATUS_COMPARED = "B";

	/** 校验状态 */
	private String status;

	public SouEntryValidateInfo(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
