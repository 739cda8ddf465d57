/*
 * Audit plugin for quote bills. It declares the header and material entry fields to load and
 * registers SouQuoteAuditValidator. Before the transaction it sets each valid bill's bizstatus
 * from its open type. After the transaction, for the audit key only, it hands the whole batch to
 * the afterQuoteAuditOp method of the IQuoteOperateService business service in the scm/quo
 * application.
 */
package kd.scm.sou.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.sou.opplugin.validator.SouQuoteAuditValidator;

public class SouQuoteAuditOp extends AbstractOperationServicePlugIn {

	public final void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("inquiryno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("bizpartner");
		e.getFieldKeys().add("opentype");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("exchtype");
		e.getFieldKeys().add("turns");
		e.getFieldKeys().add("materialentry.taxamount");
		e.getFieldKeys().add("materialentry.material");
		e.getFieldKeys().add("materialentry.entrystatus");
		e.getFieldKeys().add("materialentry.quoturns");
		e.getFieldKeys().add("materialentry.lastwinprice");
		e.getFieldKeys().add("materialentry.lastwinbillid");
		e.getFieldKeys().add("materialentry.srcentryid");
	}

	public final void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject quoteBillObject = extendedDataEntity.getDataEntity();
			String openType = quoteBillObject.getString("opentype");
			// Open type "1" gives the OPENEDTHEBID status and any other value gives QUOTEDPRICE.
			// equals is called on the loaded string, so opentype must be set and among the
			// prepared fields.
			if (openType.equals("1")) {
				quoteBillObject.set("bizstatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
			} else {
				quoteBillObject.set("bizstatus", SupInquiryStatusEnum.QUOTEDPRICE.getVal());
			}
		}
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouQuoteAuditValidator());
	}

	public final void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] quoteBillObs = e.getDataEntities();
		// Other operation keys bound to this plugin trigger no follow-up service call.
		switch (operationKey) {
		case "audit":
			// The bills are wrapped in one List, passed as the single element of the argument
			// array after the transaction has completed.
			DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoteOperateService", "afterQuoteAuditOp",
					new Object[] { Arrays.asList(quoteBillObs) });
			break;
		default:
			break;
		}
	}
}
