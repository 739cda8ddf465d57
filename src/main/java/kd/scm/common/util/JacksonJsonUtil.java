/*
 * Deserialises JSON into a given class through one shared ObjectMapper. fromJSON passes
 * IOException on, while fromJson wraps it in UncheckedIOException.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 反序列化（Jackson）
 */
public class JacksonJsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T fromJSON(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	/** 同 fromJSON，解析失败抛出非受检异常 */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
