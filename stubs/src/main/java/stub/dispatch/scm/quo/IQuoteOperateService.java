// Replacement for an outside app's service: the supplier-side quote app's (scm/quo)
// IQuoteOperateService, called through DispatchServiceHelper after a sourcing quote is audited or
// unaudited. It records the bills it receives, for the runner and the tests to read.
package stub.dispatch.scm.quo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class IQuoteOperateService {
	private static final List<DynamicObject> AUDITED = new ArrayList<>();
	private static final List<DynamicObject> UNAUDITED = new ArrayList<>();

	public void afterQuoteAuditOp(List<DynamicObject> quotes) {
		AUDITED.addAll(quotes);
	}

	public void afterQuoteUnAuditOp(List<DynamicObject> quotes) {
		UNAUDITED.addAll(quotes);
	}

	public static List<DynamicObject> getAudited() {
		return AUDITED;
	}

	public static List<DynamicObject> getUnAudited() {
		return UNAUDITED;
	}

	public static void clear() {
		AUDITED.clear();
		UNAUDITED.clear();
	}
}
