package kd.scm.common.isc.util;

/**
 * 集成服务云导入询价单（sou_inquiry）的保存前处理
 */
public class SouInquirySaveUtil extends IscBillSaveUtil {
}
