/*
 * Builds a PmApplyEntryStatusUpdate from the status and bills. Bid bills therefore follow the same
 * purchase request row update as the other sourcing bills.
 */
package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 竞价单（sou_bidbill）的采购申请寻源状态更新
 */
public class BidBillFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyEntryStatusUpdate(status, bills);
	}
}
