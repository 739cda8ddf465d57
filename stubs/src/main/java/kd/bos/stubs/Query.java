// Stand-in for the host platform: evaluates filters and select lists over the stored records.
// A bill is seen as one context per combination of the entry rows that the paths touch.
package kd.bos.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** One view of a bill: the bill and one chosen row per entry path. */
	public static final class Ctx {
		final DynamicObject bill;
		final Map<String, DynamicObject> rows;

		public Ctx(DynamicObject bill, Map<String, DynamicObject> rows) {
			this.bill = bill;
			this.rows = rows;
		}

		public Object value(String path) {
			return resolve(bill, rows, path.trim());
		}
	}

	public static Object resolve(DynamicObject bill, Map<String, DynamicObject> rows, String path) {
		String[] segs = path.split("\\.");
		Object cur = bill;
		String entryPath = "";
		boolean inBill = true;
		for (int i = 0; i < segs.length; i++) {
			if (!(cur instanceof DynamicObject)) {
				return null;
			}
			DynamicObject o = (DynamicObject) cur;
			DynamicProperty p = o.getDataEntityType().getProperty(segs[i]);
			if (inBill && p != null && p.isCollection()) {
				entryPath = entryPath.isEmpty() ? segs[i] : entryPath + "." + segs[i];
				cur = rows.get(entryPath);
				if (cur == null) {
					return null;
				}
				if (p.isMultiRef() && i < segs.length - 1) {
					cur = ((DynamicObject) cur).get("fbasedataid");
					inBill = false;
				} else if (p.isMultiRef()) {
					return ((DynamicObject) cur).get("fbasedataid_id");
				}
				continue;
			}
			if (p != null && p.isRef()) {
				if (i == segs.length - 1 || i == segs.length - 2 && "id".equals(segs[i + 1])) {
					return o.get(segs[i] + "_id");
				}
				inBill = false;
			}
			if (i == segs.length - 1) {
				Object v = o.get(segs[i]);
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
			}
			cur = o.get(segs[i]);
		}
		return cur;
	}

	/** The entry paths (e.g. "materialentry", "materialentry.laddersubentry") that the paths go through. */
	public static List<String> entryPaths(DynamicObjectType type, List<String> paths) {
		Set<String> out = new LinkedHashSet<>();
		for (String path : paths) {
			DynamicObjectType t = type;
			String entryPath = "";
			for (String seg : path.trim().split("\\.")) {
				DynamicProperty p = t == null ? null : t.getProperty(seg);
				if (p == null || !p.isCollection()) {
					break;
				}
				entryPath = entryPath.isEmpty() ? p.getName() : entryPath + "." + p.getName();
				out.add(entryPath);
				t = p.isEntry() ? p.getItemType() : null;
			}
		}
		List<String> list = new ArrayList<>(out);
		list.sort(Comparator.comparingInt(s -> s.split("\\.").length));
		return list;
	}

	public static List<Ctx> contexts(DynamicObject bill, List<String> entryPaths) {
		List<Map<String, DynamicObject>> out = new ArrayList<>();
		out.add(new HashMap<>());
		for (String ep : entryPaths) {
			int dot = ep.lastIndexOf('.');
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> ctx : out) {
				DynamicObject owner = dot < 0 ? bill : ctx.get(ep.substring(0, dot));
				List<DynamicObject> rows = owner == null ? new ArrayList<>()
						: owner.getDynamicObjectCollection(ep.substring(dot + 1));
				if (rows.isEmpty()) {
					next.add(new HashMap<>(ctx));
				}
				for (DynamicObject row : rows) {
					Map<String, DynamicObject> c = new HashMap<>(ctx);
					c.put(ep, row);
					next.add(c);
				}
			}
			out = next;
		}
		List<Ctx> list = new ArrayList<>();
		for (Map<String, DynamicObject> rows : out) {
			list.add(new Ctx(bill, rows));
		}
		return list;
	}

	public static List<String> filterPaths(QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					f.collectProperties(paths);
				}
			}
		}
		return paths;
	}

	public static boolean test(Ctx ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(ctx::value)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The stored bills of the entity that some context of matches the filters. */
	public static List<DynamicObject> bills(String entity, QFilter[] filters) {
		DynamicObjectType type = Meta.get(entity);
		List<String> eps = entryPaths(type, filterPaths(filters));
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject bill : Store.list(entity)) {
			for (Ctx ctx : contexts(bill, eps)) {
				if (test(ctx, filters)) {
					out.add(bill);
					break;
				}
			}
		}
		return out;
	}

	/** Flat rows keyed by the select items as written: one per context that matches. */
	public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectType type = Meta.get(entity);
		List<String> items = new ArrayList<>();
		for (String s : selectFields.split(",")) {
			if (!s.trim().isEmpty() && !s.trim().endsWith("*")) {
				items.add(s.trim());
			}
		}
		List<String> paths = new ArrayList<>(items);
		paths.addAll(filterPaths(filters));
		String[] order = orderBy == null || orderBy.trim().isEmpty() ? null : orderBy.trim().split("\\s+");
		if (order != null) {
			paths.add(order[0]);
		}
		List<String> eps = entryPaths(type, paths);
		List<Object[]> found = new ArrayList<>();
		for (DynamicObject bill : Store.list(entity)) {
			for (Ctx ctx : contexts(bill, eps)) {
				if (test(ctx, filters)) {
					Map<String, Object> row = new java.util.LinkedHashMap<>();
					for (String item : items) {
						row.put(item, ctx.value(item));
					}
					found.add(new Object[] { order == null ? null : ctx.value(order[0]), row });
				}
			}
		}
		if (order != null) {
			Comparator<Object[]> c = (a, b) -> Values.compare(a[0], b[0]);
			found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object[] f : found) {
			@SuppressWarnings("unchecked")
			Map<String, Object> row = (Map<String, Object>) f[1];
			out.add(row);
		}
		return out;
	}
}
