// Stand-in for the host platform (kd.bos): one field of a type, typed by the metadata
// (text, mltext, long, int, decimal, boolean, date, ref:X, multiref:X, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
	private final String name;
	private final String typeName;
	private final DynamicObjectType itemType;

	public DynamicProperty(String name, String typeName, DynamicObjectType itemType) {
		this.name = name;
		this.typeName = typeName;
		this.itemType = itemType;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean isEntry() {
		return "entry".equals(typeName);
	}

	public boolean isRef() {
		return typeName.startsWith("ref:");
	}

	public boolean isMultiRef() {
		return typeName.startsWith("multiref:");
	}

	public boolean isCollection() {
		return isEntry() || isMultiRef();
	}

	public String getRefEntity() {
		int i = typeName.indexOf(':');
		return i < 0 ? null : typeName.substring(i + 1);
	}

	/** The row type of an entry or multi-basedata field. */
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public Object getDefaultValue() {
		switch (typeName) {
		case "text":
		case "mltext":
			return "";
		case "long":
			return 0L;
		case "int":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	public Object getValueFast(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}
}
