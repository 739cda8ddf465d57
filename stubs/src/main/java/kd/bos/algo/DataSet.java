// Stand-in for the host platform (kd.bos): rows read one by one, closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
	DataSet distinct();

	GroupbyDataSet groupBy(String[] fields);

	@Override
	void close();
}
