// Stand-in for the host platform (kd.bos): a DataSet being grouped.
package kd.bos.algo;

public interface GroupbyDataSet {
	GroupbyDataSet count(String alias);

	DataSet finish();
}
