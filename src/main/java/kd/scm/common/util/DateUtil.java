/*
 * Creates a new SimpleDateFormat on each call, so concurrent callers never share a formatter.
 */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/** 按 pattern 格式化日期，日期为空时返回 "" */
	public static String date2str(Date d, String pattern) {
		if (d == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(d);
	}
}
