/*
 * Saves the operation's data entities a second time, inside the operation transaction, but only
 * when the caller has set the option variable SOU_MATERIAL_REPLACE_OP to "1". Without that
 * variable the transaction runs without this extra save.
 */
package kd.scm.sou.opplugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料替换操作插件
 */
public class SouMaterialReplaceOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
		super.setContext(billEntityType, operateMeta, option);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		RefObject<String> optionHolder = new RefObject<String>();
		boolean hasOption = this.getOption().tryGetVariableValue("SOU_MATERIAL_REPLACE_OP", optionHolder);
		if(hasOption) {
			String value = optionHolder.getValue();
			// Any other value skips the save, including an absent variable or a null value,
			// because the comparison is made on the "1" literal.
			if("1".equals(value)) {
				//保存
				DynamicObject[] dataEntities = e.getDataEntities();
				SaveServiceHelper.save(dataEntities);
			}
		}
	}
	
}
