/*
 * Rejects deleting any inquiry whose billstatus is not "A", adding one message for each such
 * inquiry. Inquiries that pass get no message.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 询价单删除校验：只能删除暂存的询价单
 */
public class SouInquiryDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// A null billstatus also fails, because the literal is the receiver of equals.
			if (!"A".equals(rowDataEntity.getDataEntity().getString("billstatus"))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("只有暂存状态的询价单才能删除。",
						"SouInquiryDeleteValidator_0", "scm-sou-opplugin", new Object[0]));
			}
		}
	}
}
