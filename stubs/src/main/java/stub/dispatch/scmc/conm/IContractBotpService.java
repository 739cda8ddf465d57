// Replacement for an outside app's service: the purchase-contract app's (scmc/conm)
// IContractBotpService, called through DispatchServiceHelper when a compare bill is pushed to
// purchase contracts. batPurContractDefValue fills the contract defaults the push leaves empty and
// returns the bills.
package stub.dispatch.scmc.conm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import stub.dispatch.BillDefaults;

public class IContractBotpService {

	public List<DynamicObject> batPurContractDefValue(List<DynamicObject> bills) {
		return BillDefaults.fill(bills);
	}
}
