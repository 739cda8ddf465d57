/*
 * Reads and writes two fields on an inquiry's supplier participation rows: the canshow flag and
 * the quote deadline.
 */
package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 询价单参与供应商（entryentity）行工具
 */
public class InquirySupParticipateUtils {

	/** 供应商行是否显示（参与）：canshow 勾选 */
	public static boolean isShowSelect(DynamicObject supplierRow) {
		return supplierRow.getBoolean("canshow");
	}

	/** 设置供应商行的报价截止时间 */
	public static void setSupEntryDeadLine(DynamicObject supplierRow, Date deadline) {
		supplierRow.set("deadline", deadline);
	}
}
