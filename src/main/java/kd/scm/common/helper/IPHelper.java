/*
 * Reads the host part of the current session's client URL, for recording the login address.
 */
package kd.scm.common.helper;

import java.net.URI;

import kd.bos.context.RequestContext;

/**
 * 登录地址
 */
public class IPHelper {

	/** 当前会话的登录地址：取会话客户端地址（RequestContext.getClientUrl）的主机部分，无法解析时为 "" */
	public static String getLoginIp() {
		// A null client URL makes URI.create throw NullPointerException, and a malformed one
		// throws IllegalArgumentException. Both are caught and give "". A URI with no host also
		// gives "".
		try {
			String host = URI.create(RequestContext.get().getClientUrl()).getHost();
			return host == null ? "" : host;
		} catch (IllegalArgumentException | NullPointerException e) {
			return "";
		}
	}
}
