// Stand-in for the host platform (kd.bos): the bills a push builds, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
	private final List<ExtendedDataEntity> entities = new ArrayList<>();

	public void add(ExtendedDataEntity entity) {
		entities.add(entity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		return entities.stream().filter(e -> e.getDataEntity().getDataEntityType().getName().equals(entityKey))
				.toArray(ExtendedDataEntity[]::new);
	}

	/** Takes these bills in place of the set's bills of that type, as new entities: extra values are not kept. */
	public void Parse(DynamicObject[] objs, BillEntityType type) {
		entities.removeIf(e -> e.getDataEntity().getDataEntityType().getName().equals(type.getName()));
		for (DynamicObject obj : objs) {
			entities.add(new ExtendedDataEntity(obj));
		}
	}
}
