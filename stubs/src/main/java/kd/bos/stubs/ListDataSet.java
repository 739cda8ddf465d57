// Stand-in for the host platform: a DataSet over rows held in memory.
package kd.bos.stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
	private final List<Map<String, Object>> rows;
	private int pos;

	public ListDataSet(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		// Past the last row this throws the list's IndexOutOfBoundsException, not the
		// NoSuchElementException that java.util.Iterator specifies for next() on an exhausted
		// iterator.
		Map<String, Object> values = rows.get(pos++);
		return new Row() {
			public Object get(String field) {
				return values.get(field);
			}

			public String getString(String field) {
				return Values.toStr(values.get(field));
			}

			public Long getLong(String field) {
				return values.get(field) == null ? null : Values.toLong(values.get(field));
			}

			public Integer getInteger(String field) {
				return values.get(field) == null ? null : (int) Values.toLong(values.get(field));
			}
		};
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public DataSet distinct() {
		return new ListDataSet(new ArrayList<>(new LinkedHashSet<>(rows.subList(pos, rows.size()))));
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		List<String> counts = new ArrayList<>();
		return new GroupbyDataSet() {
			public GroupbyDataSet count(String alias) {
				counts.add(alias);
				return this;
			}

			public DataSet finish() {
				Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
				for (Map<String, Object> row : rows.subList(pos, rows.size())) {
					List<Object> key = new ArrayList<>();
					for (String f : fields) {
						key.add(row.get(f));
					}
					Map<String, Object> g = groups.computeIfAbsent(key, k -> {
						Map<String, Object> m = new LinkedHashMap<>();
						for (int i = 0; i < fields.length; i++) {
							m.put(fields[i], k.get(i));
						}
						counts.forEach(c -> m.put(c, 0));
						return m;
					});
					counts.forEach(c -> g.put(c, (Integer) g.get(c) + 1));
				}
				return new ListDataSet(new ArrayList<>(groups.values()));
			}
		};
	}

	@Override
	public void close() {
		pos = rows.size();
	}
}
