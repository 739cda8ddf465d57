// Stand-in for the host platform (kd.bos): who and where the request runs, from system properties
// (ctx.userId, ctx.orgId, ctx.accountId, ctx.clientUrl) with plain defaults.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getUserId() {
		return System.getProperty("ctx.userId", "1");
	}

	public long getCurrUserId() {
		return Long.parseLong(getUserId());
	}

	public long getOrgId() {
		return Long.parseLong(System.getProperty("ctx.orgId", "1"));
	}

	public String getAccountId() {
		return System.getProperty("ctx.accountId", "1");
	}

	public String getClientUrl() {
		return System.getProperty("ctx.clientUrl", "http://127.0.0.1:8080/ierp/");
	}

	public String getTraceId() {
		return UUID.randomUUID().toString();
	}

	public Lang getLang() {
		// Fixed zh_CN in this stub, unlike the platform, which gives the request's language.
		return Lang.zh_CN;
	}
}
