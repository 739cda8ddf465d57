/*
 * Turns a nested field → operator → value map into platform query filters and loads full bills
 * with them. query and load hand the same filters to the same loader, so both behave alike.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 以 {字段:{操作符:值}} 形式的条件读取单据，返回完整的单据对象（含分录）。
 * 例如 {"id":{"in":ids}} 即 id in ids。
 */
public class ORMUtil {

	public static DynamicObject[] query(String entity, String selectFields, Map<String, Map<String, Object>> filter) {
		return BusinessDataServiceHelper.load(entity, selectFields, toFilters(filter));
	}

	public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filter) {
		return BusinessDataServiceHelper.load(entity, selectFields, toFilters(filter));
	}

	/**
	 * Each operator under each field becomes its own filter, and the loader receives all of them
	 * together. For example, {"id":{"in":ids},"billstatus":{"=":"C"}} gives two filters. A null
	 * map gives an empty array, so the load runs with no conditions.
	 */
	private static QFilter[] toFilters(Map<String, Map<String, Object>> filter) {
		List<QFilter> filters = new ArrayList<>();
		if (filter != null) {
			for (Map.Entry<String, Map<String, Object>> field : filter.entrySet()) {
				for (Map.Entry<String, Object> cond : field.getValue().entrySet()) {
					filters.add(new QFilter(field.getKey(), cond.getKey(), cond.getValue()));
				}
			}
		}
		return filters.toArray(new QFilter[0]);
	}
}
