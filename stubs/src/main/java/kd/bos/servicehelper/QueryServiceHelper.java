// Stand-in for the host platform (kd.bos): flat query rows keyed by the select items as written;
// entry fields give one row per entry row; reference columns hold ids.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.ListDataSet;
import kd.bos.stubs.Query;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query(entity, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectType rowType = new DynamicObjectType(entity, true);
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (Map<String, Object> values : Query.rows(entity, selectFields, filters, orderBy)) {
			DynamicObject row = rows.addNew();
			row.values().putAll(values);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
	}

	/**
	 * algoKey is ignored in this stub. A negative top, or one at least as large as the row count,
	 * returns every row.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		List<Map<String, Object>> rows = Query.rows(entity, selectFields, filters, orderBy);
		return new ListDataSet(top < 0 || top >= rows.size() ? rows : rows.subList(0, top));
	}
}
