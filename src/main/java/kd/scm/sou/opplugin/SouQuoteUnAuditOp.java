/*
 * Unaudit plugin for quote bills. It registers SouQuoteUnAuditValidator and, before the
 * transaction, clears bizstatus to an empty string on each bill that passed validation. At the end
 * of the transaction it passes all the operation's bills, as one list, to the afterQuoteUnAuditOp
 * method of the IQuoteOperateService business service.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.sou.opplugin.validator.SouQuoteUnAuditValidator;

public class SouQuoteUnAuditOp extends AbstractOperationServicePlugIn {

	public final void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("opentype");
		e.getFieldKeys().add("inquiryno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("entrystatus");
	}

	public final void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject quoteBillObject = extendedDataEntity.getDataEntity();
			// The empty string removes the status the audit plugin derives from the open type.
			quoteBillObject.set("bizstatus", "");
		}

	}

	public final void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// The list is sized to the batch and becomes the single argument of the service call, the
		// same shape as the audit call.
		List<DynamicObject> infos = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			infos.add(dataEntity);
		}

		DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoteOperateService", "afterQuoteUnAuditOp",
				new Object[] { infos });
	}

	public final void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouQuoteUnAuditValidator());
	}
}
