// Stand-in for the host platform: the in-memory database. entity -> id -> record. It hands out and
// takes in copies; new bills and entry rows (id 0) get Long ids when saved.
package kd.bos.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
	private static Map<String, Map<Long, DynamicObject>> data = new HashMap<>();
	private static long nextId = 100000L;
	/** entity#id -> the record as last saved (null when deleted), since the last clear of the log. */
	private static final Map<String, DynamicObject> CHANGES = new LinkedHashMap<>();
	/** entity -> the bills of the data file's "new" key: loaded, not stored. */
	private static Map<String, List<DynamicObject>> unsaved = new HashMap<>();

	private Store() {
	}

	public static void clear() {
		data = new HashMap<>();
		unsaved = new HashMap<>();
		CHANGES.clear();
		nextId = 100000L;
	}

	public static long newId() {
		return ++nextId;
	}

	/** The entity's records; a form that shows another form's records has that form's table. */
	private static Map<Long, DynamicObject> table(String entity) {
		return data.computeIfAbsent(Meta.get(entity).getName(), k -> new LinkedHashMap<>());
	}

	/** The stored records of the entity (not copies: read only). */
	public static List<DynamicObject> list(String entity) {
		return new ArrayList<>(table(entity).values());
	}

	/** The stored record (not a copy: read only), or null. */
	public static DynamicObject get(String entity, Object id) {
		return table(entity).get(Values.toLong(id));
	}

	/** A reference to the record: the stored one, else a record holding only its id; null for id 0. */
	public static DynamicObject ref(String entity, Object id) {
		return ref(entity, id, null);
	}

	public static DynamicObject ref(String entity, Object id, DynamicObject fallback) {
		long pk = Values.toLong(id);
		if (pk == 0L) {
			return null;
		}
		DynamicObject stored = table(entity).get(pk);
		if (stored != null) {
			return stored;
		}
		if (fallback != null) {
			return fallback;
		}
		DynamicObject r = new DynamicObject(Meta.get(entity));
		r.set("id", pk);
		return r;
	}

	/** Stores a copy of the bill, giving ids to it and its new rows first. */
	public static void put(DynamicObject bill) {
		assignIds(bill);
		String entity = bill.getDataEntityType().getName();
		DynamicObject copy = bill.copy();
		table(entity).put((Long) bill.getPkValue(), copy);
		CHANGES.put(entity + "#" + bill.getPkValue(), copy);
	}

	public static void remove(String entity, Object id) {
		if (table(entity).remove(Values.toLong(id)) != null) {
			CHANGES.put(entity + "#" + Values.toLong(id), null);
		}
	}

	private static void assignIds(DynamicObject o) {
		if (Values.toLong(o.get("id")) == 0L) {
			o.set("id", newId());
		}
		for (Object v : o.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
				}
			}
		}
	}

	/** The whole store, for an operation to restore when it fails. */
	public static Map<String, Map<Long, DynamicObject>> snapshot() {
		Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
		data.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
		return copy;
	}

	public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
		data = snapshot;
	}

	public static Map<String, DynamicObject> changes() {
		return CHANGES;
	}

	// ---- JSON data files ----

	public static void loadFile(Path file) throws IOException {
		loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	/**
	 * Loads {"entity":[{record},...],...}: references by id, multi-basedata by id arrays, entries as arrays.
	 * The bills under "new" ({"new":{"entity":[{bill},...]}}) are not stored: newBills hands them out.
	 */
	public static void loadJson(String json) {
		JSONObject root = JSON.parseObject(json);
		JSONObject fresh = (JSONObject) root.remove("new");
		List<DynamicObject> loaded = new ArrayList<>();
		for (JSONObject group : Arrays.asList(root, fresh == null ? new JSONObject() : fresh)) {
			for (String entity : group.keySet()) {
				JSONArray records = group.getJSONArray(entity);
				for (int i = 0; i < records.size(); i++) {
					DynamicObject o = fromJson(records.getJSONObject(i), Meta.get(entity), null);
					if (group == root) {
						table(entity).put((Long) o.getPkValue(), o);
						nextId = Math.max(nextId, (Long) o.getPkValue());
					} else {
						unsaved.computeIfAbsent(entity, k -> new ArrayList<>()).add(o);
					}
					loaded.add(o);
				}
			}
		}
		for (DynamicObject o : loaded) {
			relink(o);
		}
	}

	/** Copies of the bills loaded under "new" for the entity, not yet saved. */
	public static DynamicObject[] newBills(String entity) {
		return unsaved.getOrDefault(entity, new ArrayList<>()).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
	}

	private static DynamicObject fromJson(JSONObject json, DynamicObjectType type, DynamicObjectCollection owner) {
		DynamicObject o = owner == null ? new DynamicObject(type) : owner.addNew();
		for (String key : json.keySet()) {
			Object v = json.get(key);
			DynamicProperty p = type.getProperty(key);
			if (v instanceof JSONArray) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
				for (Object item : (JSONArray) v) {
					if (item instanceof JSONObject) {
						fromJson((JSONObject) item, rows.getDynamicObjectType(), rows);
					} else {
						rows.addNew().set("fbasedataid", item);
					}
				}
			} else if (p == null && v instanceof Integer) {
				o.set(key, ((Integer) v).longValue());
			} else {
				o.set(key, v);
			}
		}
		return o;
	}

	/** Points the references of a loaded record at the stored records. */
	private static void relink(DynamicObject o) {
		for (Map.Entry<String, Object> e : o.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					relink(row);
				}
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				e.setValue(ref(ref.getDataEntityType().getName(), ref.getPkValue(), ref));
			}
		}
	}

	/** The record as plain JSON: references as ids, dates as text. */
	public static Object toJson(Object v) {
		if (v instanceof DynamicObjectCollection) {
			JSONArray a = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				a.add(toJson(row));
			}
			return a;
		}
		if (v instanceof DynamicObject) {
			JSONObject o = new JSONObject(true);
			((DynamicObject) v).values().forEach((k, x) -> o.put(k,
					x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : toJson(x)));
			return o;
		}
		if (v instanceof Date || v instanceof BigDecimal) {
			return Values.toStr(v);
		}
		return v;
	}

	public static String print(Object v) {
		return JSON.toJSONString(v, SerializerFeature.PrettyFormat);
	}
}
