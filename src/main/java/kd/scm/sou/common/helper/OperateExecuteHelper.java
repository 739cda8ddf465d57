/*
 * Runs the save operation on the bills through the operation service, with option variables set
 * for backend use.
 */
package kd.scm.sou.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 后台执行单据操作
 */
public class OperateExecuteHelper {

	/**
	 * 后台执行保存操作，绕过权限校验
	 */
	public static OperationResult triggerSaveBackendIgnoreRights(String entity, DynamicObject[] bills) {
		OperateOption option = OperateOption.create();
		// Option variables are string-valued, so these flags are passed as the text "true" and
		// "false".
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("isStrict", "false");
		return OperationServiceHelper.executeOperate("save", entity, bills, option);
	}
}
