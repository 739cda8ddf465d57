// Stand-in for the host platform (kd.bos): the rows of an entry (or of a multi-basedata field).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	/** A new row at the end; an entry row gets its seq (1..n) as the platform numbers it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		if (rowType.getProperty("seq") != null) {
			row.set("seq", size());
		}
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}
}
