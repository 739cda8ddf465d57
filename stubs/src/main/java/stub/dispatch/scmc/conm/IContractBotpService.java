// Replacement for an outside app's service: the purchase-contract app's (scmc/conm)
// IContractBotpService, called through DispatchServiceHelper when a compare bill is pushed to
// purchase contracts. batPurContractDefValue fills the contract defaults the push leaves empty and
// returns the bills.
package stub.dispatch.scmc.conm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public class IContractBotpService {

	public List<DynamicObject> batPurContractDefValue(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			if (bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty()) {
				bill.set("billstatus", "A");
			}
			if (bill.getDate("biztime") == null) {
				bill.set("biztime", TimeServiceHelper.now());
			}
		}
		return bills;
	}
}
