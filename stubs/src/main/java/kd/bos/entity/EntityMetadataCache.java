// Stand-in for the host platform (kd.bos): the entities' types, read from the metadata files.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stubs.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return Meta.get(entity);
	}

	/** The entry's table; its id is a stable number made from the entity and entry keys. */
	public static TableDefine loadTableDefine(String entity, String entryKey) {
		// Hashed id, not the platform's id from metadata.
		return new TableDefine(entryKey, Math.abs((long) (entity + "." + entryKey).hashCode()));
	}
}
