/*
 * Error codes for external calls. Each code pairs a resource id with default text, and getMessage
 * looks that text up under the id in the scm-common resources.
 */
package kd.scm.common.cloudkingdee.errorcode;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对外接口调用的错误码及其提示文本
 */
public enum CloudKingdeeErrorCode {
	/** 无法连接服务器 */
	CONT_CONNECT_SERVER("CloudKingdeeErrorCode_0", "无法连接服务器，请稍后再试。");

	private final String resId;
	private final String text;

	CloudKingdeeErrorCode(String resId, String text) {
		this.resId = resId;
		this.text = text;
	}

	public String getMessage() {
		return ResManager.loadKDString(text, resId, "scm-common", new Object[0]);
	}
}
