// Stand-in for the host platform (kd.bos): one error or validation message of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private final Object pkValue;
	private final String level;
	private final String message;

	public OperateErrorInfo(Object pkValue, String level, String message) {
		this.pkValue = pkValue;
		this.level = level;
		this.message = message;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return level + ": " + message;
	}
}
