// Stand-in for the host platform (kd.bos): the rows of an entry (or of a multi-basedata field).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType rowType;
	private final DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
		this.rowType = rowType;
		this.parent = parent;
	}

	/** A new row at the end; an entry row gets its seq (1..n) as the platform numbers it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		row.setParent(parent);
		add(row);
		if (rowType.getProperty("seq") != null) {
			row.set("seq", size());
		}
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	public DynamicObject getParent() {
		return parent;
	}
}
