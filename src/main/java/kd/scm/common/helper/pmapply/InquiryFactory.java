/*
 * Builds a PmApplyEntryStatusUpdate from the status and bills. Inquiry bills therefore follow the
 * same purchase request row update as the other sourcing bills.
 */
package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 询价单（sou_inquiry）的采购申请寻源状态更新
 */
public class InquiryFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyEntryStatusUpdate(status, bills);
	}
}
