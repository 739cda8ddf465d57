// Stand-in for the host platform (kd.bos): the type of a bill, an entry row or a query row.
// An "open" type (an entity without metadata, or a query row) takes any field, untyped.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	private final String name;
	private final boolean open;
	private LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name, boolean open) {
		this.name = name;
		this.open = open;
	}

	public String getName() {
		return name;
	}

	public boolean isOpen() {
		return open;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
