/*
 * Always returns a new default notice template plugin, whatever context is passed.
 */
package kd.scm.pds.common.noticetpl;

/**
 * 公告模板渲染工厂
 */
public class PdsNoticeTplFactory {

	public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
		return new PdsNoticeTplDefaultPlugin();
	}
}
