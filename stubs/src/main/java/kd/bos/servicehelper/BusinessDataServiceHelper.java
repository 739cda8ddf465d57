// Stand-in for the host platform (kd.bos): loads whole records (copies) from the in-memory store;
// the select list is accepted but everything is loaded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.Meta;
import kd.bos.stubs.Query;
import kd.bos.stubs.Store;
import kd.bos.stubs.Values;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Meta.get(entity));
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return load(entity, selectFields, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<DynamicObject> bills = new ArrayList<>();
		for (DynamicObject bill : Query.bills(entity, filters)) {
			bills.add(bill.copy());
		}
		// Only the first sort key is used: "fa asc, fb desc" sorts by fa alone. A dotted key sorts
		// the rows of that entry within each bill and leaves the order of the bills as the query
		// gave it.
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			String[] order = orderBy.trim().split("\\s+");
			boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
			int dot = order[0].lastIndexOf('.');
			String field = order[0].substring(dot + 1);
			for (DynamicObject bill : bills) {
				if (dot > 0) {
					sort(bill.getDynamicObjectCollection(order[0].substring(0, dot)), field, desc);
				}
			}
			if (dot < 0) {
				sort(bills, field, desc);
			}
		}
		return bills.toArray(new DynamicObject[0]);
	}

	private static void sort(List<DynamicObject> list, String field, boolean desc) {
		Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(field), b.get(field));
		list.sort(desc ? c.reversed() : c);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> bills = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject bill = Store.get(type.getName(), pk);
			if (bill != null) {
				bills.add(bill.copy());
			}
		}
		return bills.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
		DynamicObject[] bills = load(entity, selectFields, filters);
		return bills.length == 0 ? null : bills[0];
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject bill = Store.get(entity, pk);
		return bill == null ? null : bill.copy();
	}

	/**
	 * This stub keeps no cache, so every call is a fresh load that returns a new copy from the
	 * store.
	 */
	public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadSingle(entity, selectFields, filters);
	}

	/**
	 * This stub keeps no cache. The map is rebuilt from fresh copies on each call and keyed by
	 * primary key in load order.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject bill : load(entity, "id", filters)) {
			map.put(bill.getPkValue(), bill);
		}
		return map;
	}

	/**
	 * The type argument is ignored, and the save goes by the objects alone.
	 */
	public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
		return SaveServiceHelper.save(objs);
	}

}
