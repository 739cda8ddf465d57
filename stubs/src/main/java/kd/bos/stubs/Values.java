// Stand-in for the host platform: converts values to a field's type and compares them.
package kd.bos.stubs;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
	private Values() {
	}

	/** An enum constant stands for its code (getVal()), else its name. */
	public static Object plain(Object v) {
		if (v instanceof Enum) {
			try {
				Method m = v.getClass().getMethod("getVal");
				return String.valueOf(m.invoke(v));
			} catch (ReflectiveOperationException e) {
				return ((Enum<?>) v).name();
			}
		}
		return v;
	}

	public static String toStr(Object v) {
		v = plain(v);
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	public static long toLong(Object v) {
		v = plain(v);
		if (v == null) {
			return 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static BigDecimal toDecimal(Object v) {
		v = plain(v);
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static boolean toBoolean(Object v) {
		v = plain(v);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	public static Date toDate(Object v) {
		v = plain(v);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	/** The value converted to a field of the given metadata type (refs are resolved elsewhere). */
	public static Object convert(Object v, String typeName) {
		v = plain(v);
		switch (typeName) {
		case "text":
		case "mltext":
			return v == null ? "" : toStr(v);
		case "long":
			return toLong(v);
		case "int":
			return (int) toLong(v);
		case "decimal":
			return toDecimal(v);
		case "boolean":
			return toBoolean(v);
		case "date":
			return toDate(v);
		default:
			return v;
		}
	}

	/** Compares two plain values: numbers by value, dates by time, booleans with "1"/"true", else by text. */
	public static int compare(Object a, Object b) {
		a = key(a);
		b = key(b);
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).compareTo(toDate(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return toDecimal(a).compareTo(toDecimal(b));
			} catch (NumberFormatException e) {
				return toStr(a).compareTo(toStr(b));
			}
		}
		return toStr(a).compareTo(toStr(b));
	}

	private static Object key(Object v) {
		v = plain(v);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}
}
