// Stand-in for the host platform (kd.bos): the table of an entity's entry, as push links name it.
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final String entityKey;
	private final long tableId;

	public TableDefine(String entityKey, long tableId) {
		this.entityKey = entityKey;
		this.tableId = tableId;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public long getTableId() {
		return tableId;
	}
}
