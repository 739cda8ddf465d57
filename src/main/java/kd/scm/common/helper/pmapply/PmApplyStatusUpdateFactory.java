package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按寻源单据创建采购申请寻源状态更新
 */
public interface PmApplyStatusUpdateFactory {

	/**
	 * @param entityName 寻源单据实体
	 * @param operationKey 操作
	 * @param status 写给采购申请行的寻源状态（"" 为清空）
	 * @param bills 操作的全部单据
	 */
	PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills);
}
