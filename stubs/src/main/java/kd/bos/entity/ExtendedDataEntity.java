// Stand-in for the host platform (kd.bos): a bill as an operation or push hands it on, with extra
// values beside its fields (a push's "ConvertSource", "SourceRowsGroupKey", ...).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final Map<String, Object> extra = new HashMap<>();

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public String getBillNo() {
		return dataEntity.getString("billno");
	}

	public Object getValue(String key) {
		return extra.containsKey(key) ? extra.get(key) : dataEntity.get(key);
	}

	public void setValue(String key, Object value) {
		if (dataEntity.getDataEntityType().getProperty(key) != null) {
			dataEntity.set(key, value);
		} else {
			extra.put(key, value);
		}
	}
}
