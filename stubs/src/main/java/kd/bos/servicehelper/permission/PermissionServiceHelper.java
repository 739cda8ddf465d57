// Stand-in for the host platform (kd.bos): a user has a permission item on a form when the store
// holds a perm_userperm record (user, org, entity, permitem) for it; org 0 means every org.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stubs.Store;

public class PermissionServiceHelper {
	public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
		for (DynamicObject p : Store.list("perm_userperm")) {
			if (p.getLong("user") == userId && (p.getLong("org") == 0 || p.getLong("org") == orgId)
					&& entity.equals(p.getString("entity")) && permItem.equals(p.getString("permitem"))) {
				return 1;
			}
		}
		return 0;
	}
}
