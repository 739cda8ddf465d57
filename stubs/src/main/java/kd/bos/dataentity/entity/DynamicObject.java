// Stand-in for the host platform (kd.bos): a bill, entry row, base-data record or query row.
// Typed by its metadata: an unset field reads as its type's default; "<ref>_id" reads or sets a
// reference by id; dotted paths walk through references; values are converted to the field's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stubs.Store;
import kd.bos.stubs.Values;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return Values.toLong(get("id"));
	}

	/** The fields that hold a value, for the stand-in's own use (copies, printing). */
	public Map<String, Object> values() {
		return values;
	}

	private DynamicProperty prop(String name) {
		return type.getProperty(name);
	}

	public Object get(String path) {
		if (type.isOpen() && values.containsKey(path)) {
			return values.get(path);
		}
		DynamicProperty p = prop(path);
		if (p != null) {
			Object v = values.get(p.getName());
			if (v == null && p.isCollection()) {
				v = new DynamicObjectCollection(p.getItemType());
				values.put(p.getName(), v);
			}
			return v == null ? p.getDefaultValue() : v;
		}
		if (path.endsWith("_id")) {
			String base = path.substring(0, path.length() - 3);
			DynamicProperty bp = prop(base);
			if (bp != null && bp.isRef() || type.isOpen() && values.containsKey(base)) {
				return Values.toLong(values.get(bp == null ? base : bp.getName()));
			}
		}
		int dot = path.indexOf('.');
		if (dot > 0) {
			Object head = get(path.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(path.substring(dot + 1));
			}
		}
		// A path that matches no field, no reference id and no dotted reference gives null in this
		// stub, unlike the platform, which throws for a property its type does not have.
		return null;
	}

	public void set(String path, Object value) {
		DynamicProperty p = prop(path);
		if (p != null) {
			values.put(p.getName(), convert(p, value));
			return;
		}
		if (path.endsWith("_id")) {
			DynamicProperty bp = prop(path.substring(0, path.length() - 3));
			if (bp != null && bp.isRef()) {
				values.put(bp.getName(), Store.ref(bp.getRefEntity(), value));
				return;
			}
		}
		int dot = path.indexOf('.');
		if (dot > 0 && !type.isOpen()) {
			Object head = get(path.substring(0, dot));
			if (head instanceof DynamicObject) {
				((DynamicObject) head).set(path.substring(dot + 1), value);
				return;
			}
		}
		// A field the type does not define is still stored here, untyped, unlike the platform,
		// which throws for an unknown property.
		values.put(path, Values.plain(value));
	}

	private Object convert(DynamicProperty p, Object value) {
		if (p.isRef()) {
			return value instanceof DynamicObject ? value : Store.ref(p.getRefEntity(), value);
		}
		if (p.isCollection()) {
			return value;
		}
		return Values.convert(value, p.getTypeName());
	}

	public String getString(String path) {
		Object v = get(path);
		if (v == null) {
			DynamicProperty p = prop(path);
			return p != null && ("date".equals(p.getTypeName()) || p.isRef()) ? null : "";
		}
		return Values.toStr(v);
	}

	public long getLong(String path) {
		return Values.toLong(get(path));
	}

	public int getInt(String path) {
		return (int) Values.toLong(get(path));
	}

	public boolean getBoolean(String path) {
		return Values.toBoolean(get(path));
	}

	public BigDecimal getBigDecimal(String path) {
		return Values.toDecimal(get(path));
	}

	public Date getDate(String path) {
		return Values.toDate(get(path));
	}

	public DynamicObject getDynamicObject(String path) {
		Object v = get(path);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String path) {
		Object v = get(path);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		// A path without a collection gives a fresh empty one in this stub, kept only on an open
		// type, unlike the platform, which throws when the property is missing.
		DynamicObjectCollection empty = new DynamicObjectCollection(new DynamicObjectType(path, true));
		if (v == null && type.isOpen()) {
			values.put(path, empty);
		}
		return empty;
	}

	public LocaleString getLocaleString(String path) {
		Object v = get(path);
		return v == null ? null : new LocaleString(Values.toStr(v));
	}

	/** A deep copy: entries copied, references taken anew from the store. */
	public DynamicObject copy() {
		DynamicObject c = new DynamicObject(type);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			c.values.put(e.getKey(), copyValue(e.getValue()));
		}
		return c;
	}

	private static Object copyValue(Object v) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection src = (DynamicObjectCollection) v;
			DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
			for (DynamicObject row : src) {
				rows.add(row.copy());
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			return Store.ref(ref.getDataEntityType().getName(), ref.getPkValue(), ref);
		}
		return v;
	}

	@Override
	public String toString() {
		return type.getName() + "#" + getPkValue();
	}
}
