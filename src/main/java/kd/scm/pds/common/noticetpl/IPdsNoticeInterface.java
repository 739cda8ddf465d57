package kd.scm.pds.common.noticetpl;

/**
 * 公告模板渲染
 */
public interface IPdsNoticeInterface {

	/**
	 * @return 用源单数据渲染后的模板内容
	 */
	String decorateContent(PdsNoticeTplContext context);
}
