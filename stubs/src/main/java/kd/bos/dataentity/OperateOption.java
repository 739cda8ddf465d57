// Stand-in for the host platform (kd.bos): the variables handed to an operation or push.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		String v = variables.get(name);
		if (v == null) {
			throw new IllegalArgumentException("no variable " + name);
		}
		return v;
	}

	public String getVariableValue(String name, String defaultValue) {
		return variables.getOrDefault(name, defaultValue);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public boolean tryGetVariableValue(String name, RefObject<String> value) {
		if (!variables.containsKey(name)) {
			return false;
		}
		value.setValue(variables.get(name));
		return true;
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
