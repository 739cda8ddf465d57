/*
 * isISC is true only when isc.enabled reads "true" in any letter case.
 */
package kd.scm.common.isc.util;

import kd.scm.common.util.ApiConfigUtil;

/**
 * 集成服务云（ISC）
 */
public class ISCUtil {

	/** 单据是否经集成服务云导入（配置 isc.enabled） */
	public static boolean isISC() {
		return Boolean.parseBoolean(ApiConfigUtil.getConfig("isc.enabled"));
	}
}
