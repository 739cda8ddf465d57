// Stand-in for the host platform (kd.bos): an out parameter.
package kd.bos.dataentity;

public class RefObject<T> {
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
