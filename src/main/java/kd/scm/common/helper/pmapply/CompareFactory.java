/*
 * Builds a PmApplyEntryStatusUpdate from the status and bills. Compare bills therefore follow the
 * same purchase request row update as the other sourcing bills.
 */
package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比价单（sou_compare）的采购申请寻源状态更新
 */
public class CompareFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyEntryStatusUpdate(status, bills);
	}
}
