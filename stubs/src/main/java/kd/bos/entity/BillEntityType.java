// Stand-in for the host platform (kd.bos): a bill's type; toString() gives the entity key.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name, JSONObject meta) {
		super(name, meta);
	}
}
