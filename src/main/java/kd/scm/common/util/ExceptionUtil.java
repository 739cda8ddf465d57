/*
 * Joins operation error messages with newlines. For example, two errors give "first\nsecond", and
 * a null or empty list gives "".
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

	/** 把操作结果中的错误及校验信息逐行拼成一段文本 */
	public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
		StringBuilder details = new StringBuilder();
		if (infos != null) {
			for (OperateErrorInfo info : infos) {
				if (details.length() > 0) {
					details.append('\n');
				}
				details.append(info.getMessage());
			}
		}
		return details.toString();
	}
}
