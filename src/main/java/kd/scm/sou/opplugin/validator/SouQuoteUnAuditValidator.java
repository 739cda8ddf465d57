/*
 * Before unaudit, requires each quote to be audited and not yet to carry an adoption result.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;

/**
 * 报价单反审核校验：只能反审核已审核、未定标的报价单
 */
public class SouQuoteUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject quote = rowDataEntity.getDataEntity();
			// These three statuses are the ones CompareInfoHelper writes when a compare bill is
			// audited. OPENEDTHEBID, which it writes back on unaudit, allows the quote to be
			// unaudited again.
			String bizstatus = quote.getString("bizstatus");
			// A quote that is not audited gets only the first message. The status check runs only
			// for audited quotes.
			if (!BillStatusEnum.AUDIT.getVal().equals(quote.getString("billstatus"))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("只有已审核的报价单才能反审核。",
						"SouQuoteUnAuditValidator_0", "scm-sou-opplugin", new Object[0]));
			} else if (SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(bizstatus) || SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(bizstatus)
					|| SupInquiryStatusEnum.NOTADOPTED.getVal().equals(bizstatus)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报价单已定标，不能反审核。",
						"SouQuoteUnAuditValidator_1", "scm-sou-opplugin", new Object[0]));
			}
		}
	}
}
