// Stand-in for the host platform (kd.bos): the properties of a type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
	private static final long serialVersionUID = 1L;

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public DynamicProperty get(String name) {
		for (DynamicProperty p : this) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}
}
