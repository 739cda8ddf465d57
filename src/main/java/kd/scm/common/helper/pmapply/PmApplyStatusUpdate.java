/*
 * A prepared change to purchase request source status, applied by calling execute.
 */
package kd.scm.common.helper.pmapply;

/**
 * 采购申请寻源状态更新
 */
public interface PmApplyStatusUpdate {

	void execute();
}
