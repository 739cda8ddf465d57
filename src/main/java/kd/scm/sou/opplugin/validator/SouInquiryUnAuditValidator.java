/*
 * Checks each inquiry before unaudit: first that it is audited, then that its business status has
 * not reached bid opening, confirmation or end.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 询价单反审核校验：只能反审核已审核、未开标的询价单
 */
public class SouInquiryUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject inquiry = rowDataEntity.getDataEntity();
			// bizstatus is compared against three enum values. Any other value, including null,
			// passes once the bill is audited.
			String bizstatus = inquiry.getString("bizstatus");
			// The checks are exclusive, so an unaudited inquiry gets only the first message and
			// each row gets at most one error.
			if (!BillStatusEnum.AUDIT.getVal().equals(inquiry.getString("billstatus"))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("只有已审核的询价单才能反审核。",
						"SouInquiryUnAuditValidator_0", "scm-sou-opplugin", new Object[0]));
			} else if (BizStatusEnum.OPENEDTHEBID.getVal().equals(bizstatus) || BizStatusEnum.CONFIRMED.getVal().equals(bizstatus)
					|| BizStatusEnum.END.getVal().equals(bizstatus)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价单已开标、定标或终止，不能反审核。",
						"SouInquiryUnAuditValidator_1", "scm-sou-opplugin", new Object[0]));
			}
		}
	}
}
