// Stand-in for the host platform (kd.bos): the filters the source rows are read with.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {
	private final List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
