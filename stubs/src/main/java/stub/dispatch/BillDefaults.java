// Replacement for outside apps' services: the defaults that the purchase-order (scmc/pm) and
// purchase-contract (scmc/conm) apps fill on the bills a push builds: billstatus "A" and biztime now
// where they are empty.
package stub.dispatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public final class BillDefaults {
	private BillDefaults() {
	}

	public static List<DynamicObject> fill(List<DynamicObject> bills) {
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
