// Stand-in for the host platform (kd.bos): runs a push from source bills to a target bill type by
// the rule in the source's metadata, calling the convert plug-ins' events in the platform's order.
// One target per source bill (or per group of its rows, by the rule's "groupBy"); same-named fields
// and the mapped entries are copied, entry rows get their source link (srcbillid, srcentryid, <entry>_lk) and keep the seq (1..n) addNew gives them.
// The targets are returned, not saved.
// A source bill's attachments (store records bos_attachment) go with its target as
// "botp_source_attachmentpanel_infos" (panel -> items).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.Meta;
import kd.bos.stubs.Query;
import kd.bos.stubs.Store;
import kd.bos.stubs.Values;

/**
 * Builds the targets in memory from whole stored bills and raises five of the convert plug-in
 * events, in the order of the calls below. The platform raises others as well, such as
 * afterCreateTarget and afterCreateLink, and plug-ins get no call for those here.
 */
public class ConvertServiceHelper {
	private static final List<String> NOT_MAPPED = Arrays.asList("id", "billno", "billstatus", "creator", "createtime",
			"modifier", "modifytime", "auditor", "auditdate", "billtype");

	public static List<DynamicObject> push(String source, String target, Object[] ids, OperateOption option) {
		List<DynamicObject> targets = new ArrayList<>();
		for (ExtendedDataEntity e : convert(source, target, ids, option)) {
			targets.add(e.getDataEntity());
		}
		return targets;
	}

	/** The push, giving the targets with their extra values (for the runner and tests). */
	public static ExtendedDataEntity[] convert(String source, String target, Object[] ids, OperateOption option) {
		BillEntityType srcType = Meta.get(source);
		BillEntityType tgtType = Meta.get(target);
		JSONObject rule = srcType.getPushRule(target);
		if (rule == null) {
			throw new KDBizException("no push rule from " + source + " to " + target);
		}
		List<AbstractConvertPlugIn> plugins = new ArrayList<>();
		JSONArray classes = rule.getJSONArray("plugins");
		for (int i = 0; classes != null && i < classes.size(); i++) {
			try {
				AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(classes.getString(i))
						.getDeclaredConstructor().newInstance();
				plugin.setContext(srcType, tgtType, option == null ? OperateOption.create() : option);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + classes.getString(i), e);
			}
		}
		List<ListSelectedRow> selected = new ArrayList<>();
		for (Object id : ids) {
			selected.add(new ListSelectedRow(id));
		}
		BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(selected);
		for (AbstractConvertPlugIn plugin : plugins) {
			plugin.beforeBuildRowCondition(rowCondition);
		}
		// Only an expression of exactly "false" has an effect here: it stops the push, with the
		// description as its message. Any other custom filter expression is ignored, whereas the
		// platform applies it as a condition on the source rows.
		if ("false".equals(rowCondition.getCustFilterExpression())) {
			throw new KDBizException(rowCondition.getCustFilterDesc());
		}
		AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
		BeforeGetSourceDataEventArgs sourceData = new BeforeGetSourceDataEventArgs();
		sourceData.getQFilters().add(new QFilter("id", "in", Arrays.asList(ids)));
		for (AbstractConvertPlugIn plugin : plugins) {
			plugin.afterBuildQueryParemeter(query);
		}
		for (AbstractConvertPlugIn plugin : plugins) {
			plugin.beforeGetSourceData(sourceData);
		}
		QFilter[] filters = sourceData.getQFilters().toArray(new QFilter[0]);
		JSONObject entries = rule.getJSONObject("entries") == null ? new JSONObject() : rule.getJSONObject("entries");
		JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
		List<String> filterEntries = Query.entryPaths(srcType, Query.filterPaths(filters));
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		for (DynamicObject stored : Query.bills(source, filters)) {
			DynamicObject filtered = stored.copy();
			boolean emptied = false;
			for (String srcEntry : entries.values().toArray(new String[0])) {
				if (filterEntries.contains(srcEntry)) {
					DynamicObjectCollection rows = filtered.getDynamicObjectCollection(srcEntry);
					rows.removeIf(row -> !Query.test(new Query.Ctx(filtered, Collections.singletonMap(srcEntry, row)), filters));
					emptied |= rows.isEmpty();
				}
			}
			if (emptied) {
				continue;
			}
			for (DynamicObject src : split(filtered, rule.getString("groupBy"))) {
				DynamicObject tgt = new DynamicObject(tgtType);
				copyFields(src, null, tgt, "", fields, srcType, true);
				if (tgtType.getProperty("billstatus") != null) {
					tgt.set("billstatus", "A");
				}
				for (Map.Entry<String, Object> e : entries.entrySet()) {
					String srcEntry = (String) e.getValue();
					DynamicObjectCollection tgtRows = tgt.getDynamicObjectCollection(e.getKey());
					long tableId = EntityMetadataCache.loadTableDefine(source, srcEntry).getTableId();
					for (DynamicObject row : src.getDynamicObjectCollection(srcEntry)) {
						DynamicObject tgtRow = tgtRows.addNew();
						copyFields(src, row, tgtRow, e.getKey() + ".", fields, row.getDataEntityType(), false);
						link(tgtRow, e.getKey(), fields, src, row, tableId);
					}
				}
				ExtendedDataEntity ext = new ExtendedDataEntity(tgt);
				ext.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(src)));
				ext.setValue("SourceRowsGroupKey", src.getPkValue());
				Map<String, List<AttachmentItemInfo>> attachments = attachments(source, src.getPkValue());
				if (!attachments.isEmpty()) {
					ext.setValue("botp_source_attachmentpanel_infos", attachments);
				}
				set.add(ext);
			}
		}
		AfterFieldMappingEventArgs mapping = new AfterFieldMappingEventArgs(set);
		for (AbstractConvertPlugIn plugin : plugins) {
			plugin.afterFieldMapping(mapping);
		}
		AfterConvertEventArgs convert = new AfterConvertEventArgs(set);
		for (AbstractConvertPlugIn plugin : plugins) {
			plugin.afterConvert(convert);
		}
		return set.FindByEntityKey(target);
	}

	/**
	 * The source bill as one target's source; with the rule's "groupBy" (entry.reference field), one copy
	 * of it per referenced record, holding that record's rows: one target each.
	 */
	private static List<DynamicObject> split(DynamicObject src, String groupBy) {
		if (groupBy == null) {
			return Collections.singletonList(src);
		}
		String entry = groupBy.substring(0, groupBy.indexOf('.'));
		String field = groupBy.substring(groupBy.indexOf('.') + 1);
		Map<Object, DynamicObject> groups = new LinkedHashMap<>();
		for (DynamicObject row : src.getDynamicObjectCollection(entry)) {
			Object key = Values.toStr(row.get(field + "_id"));
			groups.computeIfAbsent(key, k -> {
				DynamicObject copy = src.copy();
				copy.getDynamicObjectCollection(entry).removeIf(r -> !k.equals(Values.toStr(r.get(field + "_id"))));
				return copy;
			});
		}
		return groups.isEmpty() ? Collections.singletonList(src) : new ArrayList<>(groups.values());
	}

	/** The source bill's attachments by panel: bos_attachment records (billtype, interid, attachmentpanel). */
	private static Map<String, List<AttachmentItemInfo>> attachments(String source, Object pk) {
		Map<String, List<AttachmentItemInfo>> panels = new LinkedHashMap<>();
		for (DynamicObject a : Store.list("bos_attachment")) {
			if (source.equals(a.getString("billtype")) && String.valueOf(pk).equals(a.getString("interid"))) {
				panels.computeIfAbsent(a.getString("attachmentpanel"), k -> new ArrayList<>())
						.add(new AttachmentItemInfo(String.valueOf(pk)));
			}
		}
		return panels;
	}

	/** Copies the mapped and the same-named fields (and same-named sub-entries) onto the target object. */
	private static void copyFields(DynamicObject srcBill, DynamicObject srcRow, DynamicObject tgt, String prefix,
			JSONObject fields, DynamicObjectType srcType, boolean header) {
		DynamicObject src = srcRow == null ? srcBill : srcRow;
		for (DynamicProperty p : tgt.getDataEntityType().getProperties()) {
			String name = p.getName();
			String spec = fields.getString(prefix + name);
			if (spec != null) {
				tgt.set(name, spec.startsWith("=") ? spec.substring(1) : value(srcBill, srcRow, spec));
				continue;
			}
			DynamicProperty sp = srcType.getProperty(name);
			if (sp == null || "id".equals(name) || "seq".equals(name) || header && NOT_MAPPED.contains(name) || p.isEntry() && header) {
				continue;
			}
			if (p.isEntry() && sp.isEntry()) {
				DynamicObjectCollection rows = tgt.getDynamicObjectCollection(name);
				for (DynamicObject row : src.getDynamicObjectCollection(name)) {
					copyFields(srcBill, row, rows.addNew(), prefix + name + ".", fields, row.getDataEntityType(), false);
				}
			} else if (p.isMultiRef() && sp.isMultiRef()) {
				DynamicObjectCollection rows = tgt.getDynamicObjectCollection(name);
				for (DynamicObject row : src.getDynamicObjectCollection(name)) {
					rows.addNew().set("fbasedataid", row.get("fbasedataid"));
				}
			} else if (!p.isCollection() && !sp.isCollection()) {
				tgt.set(name, src.get(name));
			}
		}
	}

	private static Object value(DynamicObject srcBill, DynamicObject srcRow, String path) {
		if (srcRow != null) {
			String entry = srcRow.getDataEntityType().getName() + ".";
			if (path.startsWith(entry)) {
				return srcRow.get(path.substring(entry.length()));
			}
		}
		return srcBill.get(path);
	}

	private static void link(DynamicObject tgtRow, String tgtEntry, JSONObject fields, DynamicObject src,
			DynamicObject row, long tableId) {
		DynamicObjectType type = tgtRow.getDataEntityType();
		if (type.getProperty("srcbillid") != null && !fields.containsKey(tgtEntry + ".srcbillid")) {
			tgtRow.set("srcbillid", src.getPkValue());
		}
		if (type.getProperty("srcentryid") != null && !fields.containsKey(tgtEntry + ".srcentryid")) {
			tgtRow.set("srcentryid", row.getPkValue());
		}
		String lk = tgtEntry + "_lk";
		if (type.getProperty(lk) != null) {
			DynamicObject link = tgtRow.getDynamicObjectCollection(lk).addNew();
			link.set(lk + "_stableid", tableId);
			link.set(lk + "_sbillid", src.getPkValue());
			link.set(lk + "_sid", row.getPkValue());
		}
	}
}
