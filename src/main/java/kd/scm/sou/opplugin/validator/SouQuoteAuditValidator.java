/*
 * Blocks auditing any quote whose billstatus is not "B", reporting one error per such quote and
 * leaving valid quotes untouched.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报价单审核校验：只能审核已提交的报价单
 */
public class SouQuoteAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// A null status also fails, since the constant is the receiver of equals.
			if (!"B".equals(rowDataEntity.getDataEntity().getString("billstatus"))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("只有已提交的报价单才能审核。",
						"SouQuoteAuditValidator_0", "scm-sou-opplugin", new Object[0]));
			}
		}
	}
}
