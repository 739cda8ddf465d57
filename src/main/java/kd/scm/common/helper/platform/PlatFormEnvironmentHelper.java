/*
 * isXHPlatForm is true only when platform.xh reads "true" in any letter case. An unset key gives
 * false.
 */
package kd.scm.common.helper.platform;

import kd.scm.common.util.ApiConfigUtil;

/**
 * 运行平台版本
 */
public class PlatFormEnvironmentHelper {

	/** 是否运行在 XH 平台版本（配置 platform.xh） */
	public static boolean isXHPlatForm() {
		return Boolean.parseBoolean(ApiConfigUtil.getConfig("platform.xh"));
	}
}
