/*
 * After the quote delete transaction, removes the cost model records whose srcbill is one of the
 * deleted quotes, in batches of MAXCOUNT IDs.
 */
package kd.scm.soucore.oppplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 报价单删除：同时删除报价单的成本构成（pbd_billcostmodel）
 */
public class QuoteDelete4CostItemOp extends AbstractOperationServicePlugIn {

	/** 每批删除的单据数 */
	private static final int MAXCOUNT = 2000;

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		Set<Long> srcBillIds = new HashSet<>();
		for (DynamicObject quote : e.getDataEntities()) {
			srcBillIds.add(quote.getLong("id"));
			// Flushing at exactly MAXCOUNT keeps each in-filter to at most 2000 IDs. E.g. 4500
			// quotes give batches of 2000, 2000 and 500.
			if (srcBillIds.size() == MAXCOUNT) {
				deleteBillCostModel(srcBillIds);
				srcBillIds.clear();
			}
		}
		// The final partial batch is sent here. An operation with no quotes sends nothing.
		if (!srcBillIds.isEmpty()) {
			deleteBillCostModel(srcBillIds);
		}
	}

	private void deleteBillCostModel(Set<Long> srcBillIds) {
		QFilter filter = new QFilter("srcbill", "in", srcBillIds);
		// MAXCOUNT is passed again as the delete service's batch argument.
		DeleteServiceHelper.delete("pbd_billcostmodel", new QFilter[] { filter }, MAXCOUNT);
	}
}
