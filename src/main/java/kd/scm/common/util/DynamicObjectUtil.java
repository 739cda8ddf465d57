/*
 * Builds field lists and value maps from entity metadata: select strings for heads and entries,
 * property-name lists, flat property maps and row renumbering. Entry properties are always left
 * out, so each result covers only one level.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据对象（DynamicObject）工具
 */
public class DynamicObjectUtil {

	/** 实体单据头的全部字段（不含分录），逗号分隔，可作查询字段。调用方都传 false，flag 不区分 */
	public static String getSelectfields(String entity, boolean flag) {
		StringBuilder fields = new StringBuilder();
		// Properties come from the cached entity type, so no bill is loaded.
		for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
			if (!property.isEntry()) {
				append(fields, property.getName());
			}
		}
		return fields.toString();
	}

	/** 在 selectFields 后附上分录 entryKey 的全部字段（entryKey.字段）。flag 同上 */
	public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean flag) {
		StringBuilder fields = new StringBuilder(selectFields == null ? "" : selectFields);
		// A blank bill is created only to reach the entry's row type through its collection, and
		// it is not saved.
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectCollection(entryKey);
		for (DynamicProperty property : rows.getDynamicObjectType().getProperties()) {
			if (!property.isEntry()) {
				// Each row field is prefixed with the entry key. For example, materialentry and
				// qty give materialentry.qty, appended after the given fields with a comma.
				append(fields, entryKey + "." + property.getName());
			}
		}
		return fields.toString();
	}

	/** 对象自身类型的属性名（不含分录和主键 id），可直接用于 get/set */
	public static List<String> getDynamicAllProperties(DynamicObject obj) {
		List<String> names = new ArrayList<>();
		for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
			// Because id is left out, setting these names onto another object keeps that object's
			// primary key.
			if (!property.isEntry() && !"id".equalsIgnoreCase(property.getName())) {
				names.add(property.getName());
			}
		}
		return names;
	}

	/** 把单据头或分录行展开为 属性名→值（不含分录；基础资料取其 id，多选基础资料取 id 列表） */
	public static Map<String, Object> plainObject2Map(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
			String name = property.getName();
			if (property.isEntry()) {
				continue;
			}
			Object value = obj.get(name);
			// Multi-select base data is a collection of link rows, and each row's fbasedataid_id
			// holds one selected id.
			if (value instanceof DynamicObjectCollection) {
				List<Object> ids = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					ids.add(row.get("fbasedataid_id"));
				}
				value = ids;
			} else if (value instanceof DynamicObject) {
				// A single base data reference becomes its primary key.
				value = ((DynamicObject) value).getPkValue();
			}
			map.put(name, value);
		}
		return map;
	}

	/** 分录行号从 1 起重新编号 */
	public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
		// Numbering follows the collection order, so after rows are removed the rest are numbered
		// 1, 2, 3 without gaps.
		int seq = 1;
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			row.set("seq", seq++);
		}
	}

	private static void append(StringBuilder fields, String field) {
		if (fields.length() > 0) {
			fields.append(',');
		}
		fields.append(field);
	}
}
