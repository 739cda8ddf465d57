// Replacement for an outside app's service: the purchase-order app's (scmc/pm) PurOrderService,
// called through DispatchServiceHelper when a compare bill is pushed to purchase orders.
// batchSetPODefValue fills the order defaults the push leaves empty and returns the bills.
package stub.dispatch.scmc.pm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import stub.dispatch.BillDefaults;

public class PurOrderService {

	public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
		return BillDefaults.fill(bills);
	}
}
