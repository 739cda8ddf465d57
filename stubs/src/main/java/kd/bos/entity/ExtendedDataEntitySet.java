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

	/** Takes these bills in place of the set's bills of that type; the extra values of a bill kept by id. */
	public void Parse(DynamicObject[] objs, BillEntityType type) {
		List<ExtendedDataEntity> old = new ArrayList<>(entities);
		entities.removeIf(e -> e.getDataEntity().getDataEntityType().getName().equals(type.getName()));
		for (DynamicObject obj : objs) {
			ExtendedDataEntity e = new ExtendedDataEntity(obj);
			for (ExtendedDataEntity o : old) {
				if (o.getDataEntity() == obj) {
					e = o;
				}
			}
			entities.add(e);
		}
	}
}
