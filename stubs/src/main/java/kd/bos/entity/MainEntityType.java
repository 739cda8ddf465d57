// Stand-in for the host platform (kd.bos): the type of a bill or base-data record, with the
// operations and push rules of its metadata file.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	private final JSONObject meta;

	public MainEntityType(String name, JSONObject meta) {
		super(name, meta == null);
		this.meta = meta == null ? new JSONObject() : meta;
	}

	/** The operation's metadata (name, plugins, validators), or null. */
	public JSONObject getOperation(String key) {
		JSONObject ops = meta.getJSONObject("operations");
		return ops == null ? null : ops.getJSONObject(key);
	}

	/** The push rule to the target entity, or null. */
	public JSONObject getPushRule(String target) {
		JSONObject pushes = meta.getJSONObject("pushes");
		return pushes == null ? null : pushes.getJSONObject(target);
	}
}
