/*
 * Loads apiconfig.properties once at class initialisation and serves settings from it, with a JVM
 * system property of the same key taking precedence. The has/is methods turn these values into
 * feature switches.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 集成配置：读取 classpath 下的 apiconfig.properties，同名系统属性优先。
 */
public class ApiConfigUtil {

	private static final Properties FILE = new Properties();

	static {
		// A missing file leaves the settings empty, so every key reads "". A read error fails
		// class initialisation.
		try (InputStream in = ApiConfigUtil.class.getClassLoader().getResourceAsStream("apiconfig.properties")) {
			if (in != null) {
				FILE.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** 配置值（去空格），未配置时为 "" */
	public static String getConfig(String key) {
		// The file value is only the default for System.getProperty, so a -D setting overrides the
		// file.
		String value = System.getProperty(key, FILE.getProperty(key, ""));
		return value == null ? "" : value.trim();
	}

	/** 是否配置了 EAS 接口地址 */
	public static boolean hasEASConfig() {
		return !getConfig("eas.url").isEmpty();
	}

	/** 是否配置了星空 SCM 接口地址 */
	public static boolean hasXKScmConfig() {
		return !getConfig("xk.url").isEmpty();
	}

	/** 是否为 CQ 版本（集成采购） */
	public static boolean hasCQScmConfig() {
		return Boolean.parseBoolean(getConfig("cq.enabled"));
	}
}
