/*
 * Immutable link from one inquiry entry, with its bill, to one quote entry. The relation service
 * produces these pairs and groups them by either end.
 */
package kd.scm.soucore.entity;

/**
 * 源单分录与目标单分录的对应关系：询价单（源）分录 -> 报价单（目标）分录
 */
public class SouEntryPairInfo {

	/** 询价单ID */
	private Long srcBillId;

	/** 询价单分录ID */
	private Long srcEntryId;

	/** 报价单分录ID */
	private Long targetEntryId;

	public SouEntryPairInfo(Long srcBillId, Long srcEntryId, Long targetEntryId) {
		this.srcBillId = srcBillId;
		this.srcEntryId = srcEntryId;
		this.targetEntryId = targetEntryId;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public Long getSrcEntryId() {
		return srcEntryId;
	}

	public Long getTargetEntryId() {
		return targetEntryId;
	}
}
