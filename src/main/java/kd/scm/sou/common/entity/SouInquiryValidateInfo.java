/*
 * Wraps a mutable map from inquiry entry ID to status. Callers fill it through the returned map
 * itself.
 */
package kd.scm.sou.common.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 询价单的比价校验结果，按询价单分录ID记录
 */
public class SouInquiryValidateInfo {

	private Map<Long, SouEntryValidateInfo> souEntryValidateInfoMap = new HashMap<>();

	public Map<Long, SouEntryValidateInfo> getSouEntryValidateInfoMap() {
		return souEntryValidateInfoMap;
	}
}
