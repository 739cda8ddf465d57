// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

public interface Row {
	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Integer getInteger(String field);
}
