// Stand-in for the host platform: reads the forms' metadata (src/main/resources/metadata/<entity>.json)
// into types. An entity without a file gets an open type; a form whose metadata names the form whose
// records it shows ("shows") gets that form's type.
package kd.bos.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;

public final class Meta {
	private static final Map<String, BillEntityType> TYPES = new HashMap<>();

	private Meta() {
	}

	public static synchronized BillEntityType get(String entity) {
		BillEntityType type = TYPES.get(entity);
		if (type == null) {
			JSONObject json = read(entity);
			if (json != null && json.containsKey("shows")) {
				type = get(json.getString("shows"));
				TYPES.put(entity, type);
				return type;
			}
			type = new BillEntityType(entity, json);
			TYPES.put(entity, type);
			if (json != null) {
				type.setDisplayName(new LocaleString(json.getString("displayName")));
				build(type, json, false);
			}
		}
		return type;
	}

	private static JSONObject read(String entity) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
			return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void build(DynamicObjectType type, JSONObject json, boolean row) {
		type.getProperties().add(new DynamicProperty("id", "long", null));
		if (row) {
			type.getProperties().add(new DynamicProperty("seq", "int", null));
		}
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null) {
			for (String name : fields.keySet()) {
				String typeName = fields.getString(name);
				DynamicObjectType itemType = null;
				if (typeName.startsWith("multiref:")) {
					itemType = new DynamicObjectType(name, false);
					itemType.getProperties().add(new DynamicProperty("id", "long", null));
					itemType.getProperties().add(new DynamicProperty("fbasedataid", "ref:" + typeName.substring(9), null));
				}
				type.getProperties().add(new DynamicProperty(name, typeName, itemType));
			}
		}
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String name : entries.keySet()) {
				DynamicObjectType itemType = new DynamicObjectType(name, false);
				build(itemType, entries.getJSONObject(name), true);
				type.getProperties().add(new DynamicProperty(name, "entry", itemType));
			}
		}
	}
}
