// Stand-in for the host platform (kd.bos): a filter, evaluated in memory by the stand-in's queries.
// Operators: =, !=, in, >=, <=; field against field; and/or change this filter and return it,
// taken left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.stubs.Values;

/**
 * Tests rows in memory, whereas the platform turns a filter into part of a database query. Only =,
 * !=, in, >= and <= are handled here. Any other operator the platform accepts, such as like or >,
 * throws UnsupportedOperationException here when tested.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final boolean isField;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, false);
	}

	public QFilter(String property, String cp, Object value, boolean isField) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase();
		this.value = value;
		this.isField = isField;
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] { "and", other });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] { "or", other });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every property path this filter reads, nested ones included. */
	public void collectProperties(List<String> out) {
		out.add(property);
		if (isField) {
			out.add(String.valueOf(value));
		}
		for (Object[] n : nests) {
			((QFilter) n[1]).collectProperties(out);
		}
	}

	/** Tests the filter against the values the function gives for each property path. */
	public boolean test(Function<String, Object> valueOf) {
		boolean result = testSelf(valueOf);
		for (Object[] n : nests) {
			boolean other = ((QFilter) n[1]).test(valueOf);
			result = "and".equals(n[0]) ? result && other : result || other;
		}
		return result;
	}

	private boolean testSelf(Function<String, Object> valueOf) {
		Object left = valueOf.apply(property);
		Object right = isField ? valueOf.apply(String.valueOf(value)) : value;
		switch (cp) {
		case "=":
			return equal(left, right);
		case "!=":
			return !equal(left, right);
		case "in":
			for (Object v : values(right)) {
				if (equal(left, v)) {
					return true;
				}
			}
			return false;
		case ">=":
			return left != null && Values.compare(left, right) >= 0;
		case "<=":
			return left != null && Values.compare(left, right) <= 0;
		default:
			throw new UnsupportedOperationException("operator " + cp);
		}
	}

	private static Collection<?> values(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		return Arrays.asList(v);
	}

	private static boolean equal(Object a, Object b) {
		return Values.compare(a, b) == 0;
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
	}
}
