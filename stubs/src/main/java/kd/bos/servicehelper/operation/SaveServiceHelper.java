// Stand-in for the host platform (kd.bos): stores copies of the records (ids given to new ones).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stubs.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		Object[] ids = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			Store.put(objs[i]);
			ids[i] = objs[i].getPkValue();
		}
		return ids;
	}

	public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
		return save(objs);
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}
}
