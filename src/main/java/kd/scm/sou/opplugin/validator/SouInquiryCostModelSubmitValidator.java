/*
 * Blocks submission of inquiry bills that enable cost structures while some material rows have no
 * cost model, reporting each such row by its 1-based position. preparePropertys makes the cost
 * model fields and the header flag available before validate reads them.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交校验数据
 */
public class SouInquiryCostModelSubmitValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		// 添加询价单明细成本结构信息
		preparePropertys.add("materialentry.costmodel");
		preparePropertys.add("materialentry.costmodel.id");
		preparePropertys.add("materialentry.id");
		// 添加询价单单头的启用成本结构字段
		preparePropertys.add("enablecostitem");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject bill = rowDataEntity.getDataEntity();
			// Only "1" counts as enabled; any other value skips the row scan.
			if("1".equals(bill.getString("enablecostitem"))) {//已启用成本结构
				//遍历物料明细
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
				int index = 0;
				for(DynamicObject entry : entrys) {
					// Incremented before the check, so the first row is reported as row 1.
					index++;
					//如果成本结构模型为空则校验错误，弹出错误消息中指定行号相关的内容
					if(null == entry.getDynamicObject("costmodel")) {
						String message = MessageFormat.format(ResManager.loadKDString("启用成本结构，第{0}行成本结构模型没有录入值。","SouInquiryCostModelSubmitValidator_0","scm-sou-opplugin",new Object[0]),index);
						// Uses addMessage rather than addErrorMessage, giving one message per
						// empty row.
						this.addMessage(rowDataEntity,message);
					}
				}
			}
		}
	}
}
