/*
 * Carries the notice template and the source bill to a renderer. Both are set at construction and
 * read through getters.
 */
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公告模板的渲染上下文：公告模板（pds_noticetpl）及源单
 */
public class PdsNoticeTplContext {

	private DynamicObject noticeTpl;

	private DynamicObject srcBill;

	public PdsNoticeTplContext(DynamicObject noticeTpl, DynamicObject srcBill) {
		this.noticeTpl = noticeTpl;
		this.srcBill = srcBill;
	}

	public DynamicObject getNoticeTpl() {
		return noticeTpl;
	}

	public DynamicObject getSrcBill() {
		return srcBill;
	}
}
