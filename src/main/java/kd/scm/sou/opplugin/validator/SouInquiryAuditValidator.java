/*
 * Checks inquiry bills on submit, relabelling the operation as "submit". Only for bills whose
 * billstatus is "B" it adds one error per failed rule: the quote deadline is missing or earlier
 * than the server's current time, the price validity range is reversed, the delivery date falls
 * before the deadline, or the supplier scope is "2" with no participating suppliers.
 */
package kd.scm.sou.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *SouInquiry校验器弃用
 */
@SdkDeprecated
public class SouInquiryAuditValidator extends AbstractValidator {

	/*
	 * (non-Jsdoc)
	 * 
	 * @see kd.bos.entity.validate.AbstractValidator#validate()
	 */
	@Override
	public void validate() {

		// 需要遍历每个校验的数据包
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// 获取询价单的DynamicObject
			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			// 单据状态
			String billstatus = inquiryBillObject.getString("billstatus");
			// 报价截止时间
			Date endDate = inquiryBillObject.getDate("enddate");
			// 价格有效期从
			Date datefrom = inquiryBillObject.getDate("datefrom");
			// 价格有效期至
			Date dateto = inquiryBillObject.getDate("dateto");
			// 交货日期
			Date delidate = inquiryBillObject.getDate("delidate");
			// 询价范围
			String supscope = inquiryBillObject.getString("supscope");

			// 操作名称设为“提交”
			this.setOperationName(ResManager.loadKDString("提交", "SouInquiryAuditValidator_0", "scm-sou-opplugin", new Object[0]));

			// Supplier participation rows; only their count is checked here.
			DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");

			if (billstatus.equals("B")) {
				// A missing deadline counts as a failure, unlike the other date rules, which are
				// skipped when either date is null.
				if (endDate == null || endDate.before(TimeServiceHelper.now())) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报价截止时间不能小于当前时间。",
							"SouInquiryAuditValidator_1", "scm-sou-opplugin", new Object[0]));
				}
				if (null!=datefrom&&null!=dateto&&datefrom.after(dateto)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。",
							"SouInquiryAuditValidator_2", "scm-sou-opplugin", new Object[0]));
				}
				if (null!=delidate&&null!=endDate&&delidate.before(endDate)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于报价截止时间。",
							"SouInquiryAuditValidator_3", "scm-sou-opplugin", new Object[0]));
				}
				// Per the message, scope "2" means designated suppliers, so at least one row in
				// entryentity is required.
				if ("2".equals(supscope) && col.size() <= 0) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价范围为“指定供应商”时，参与供应商不能为空。",
							"SouInquiryAuditValidator_4", "scm-sou-opplugin", new Object[0]));
				}
			}

		}
	}
}
