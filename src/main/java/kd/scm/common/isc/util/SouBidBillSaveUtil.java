package kd.scm.common.isc.util;

/**
 * 集成服务云导入竞价单（sou_bidbill）的保存前处理
 */
public class SouBidBillSaveUtil extends IscBillSaveUtil {
}
