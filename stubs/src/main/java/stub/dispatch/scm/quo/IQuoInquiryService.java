// Replacement for an outside app's service: the supplier-side quote app's (scm/quo)
// IQuoInquiryService, called through DispatchServiceHelper when a sourcing quote is submitted.
// verifyQuote checks from the stored inquiry that the suppliers may still quote on it.
package stub.dispatch.scm.quo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;

public class IQuoInquiryService {

	/** {"succed": "true"/"false", "message": reason when false} */
	public Map<String, Object> verifyQuote(Object inquiryPk, List<Long> supplierIds) {
		DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(inquiryPk, "sou_inquiry");
		if (inquiry == null) {
			return result("询价单不存在，不能报价。");
		}
		if (BizStatusEnum.END.getVal().equals(inquiry.getString("bizstatus"))) {
			return result("询价单已经终止，不能报价。");
		}
		if (!BillStatusEnum.AUDIT.getVal().equals(inquiry.getString("billstatus"))) {
			return result("询价单未审核，不能报价。");
		}
		Date now = TimeServiceHelper.now();
		Date enddate = inquiry.getDate("enddate");
		if (enddate != null && enddate.before(now)) {
			return result("已过报价截止时间，不能报价。");
		}
		if ("2".equals(inquiry.getString("supscope"))) {
			String turns = inquiry.getString("turns");
			for (Long supplierId : supplierIds) {
				DynamicObject supRow = null;
				for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
					if (row.getLong("supplier_id") == supplierId && turns.equals(row.getString("entryturns"))) {
						supRow = row;
					}
				}
				if (supRow == null) {
					return result("供应商不在本轮询价范围内，不能报价。");
				}
				if (supRow.getDate("deadline") != null && supRow.getDate("deadline").before(now)) {
					return result("已过供应商报价截止时间，不能报价。");
				}
			}
		}
		Map<String, Object> ok = new HashMap<>();
		ok.put("succed", "true");
		ok.put("message", "");
		return ok;
	}

	private Map<String, Object> result(String message) {
		Map<String, Object> map = new HashMap<>();
		map.put("succed", "false");
		map.put("message", message);
		return map;
	}
}
