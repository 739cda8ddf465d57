// Stand-in for the host platform (kd.bos): removes the records that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.Query;
import kd.bos.stubs.Store;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		int n = 0;
		for (DynamicObject bill : Query.bills(entity, filters)) {
			Store.remove(entity, bill.getPkValue());
			n++;
		}
		return n;
	}

	public static int delete(String entity, QFilter[] filters, int batchSize) {
		return delete(entity, filters);
	}
}
