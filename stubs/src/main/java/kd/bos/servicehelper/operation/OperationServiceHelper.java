// Stand-in for the host platform (kd.bos): runs an operation as the platform does. It creates the
// plug-ins the metadata binds to the operation, calls their events in order, runs the validators
// (those the plug-ins add, then those bound by configuration; an exception in one ends the operation
// with its message), stamps auditor and auditdate on audit (clears them on unaudit) before the
// plug-ins' transaction events, applies the operation's own effect (save stores; submit B; audit C;
// unaudit A; delete removes; any other key stores, unless the operation's "type" is "donothing")
// and returns what it did. A failure inside the transaction restores the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stubs.Meta;
import kd.bos.stubs.Store;
import kd.bos.stubs.Values;

/**
 * Runs the operation in memory, with a snapshot of the store in place of the platform's database
 * transaction; the snapshot is restored when a step inside it throws. The plug-ins'
 * rollbackOperation event, which the platform raises when its transaction fails, is never called
 * here.
 */
public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
		return run(operationKey, entity, objs, option);
	}

	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
		if (pks instanceof DynamicObject[]) {
			return run(operationKey, entity, (DynamicObject[]) pks, option);
		}
		List<DynamicObject> bills = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject bill = Store.get(entity, pk);
			if (bill != null) {
				bills.add(bill.copy());
			}
		}
		return run(operationKey, entity, bills.toArray(new DynamicObject[0]), option);
	}

	private static OperationResult run(String key, String entity, DynamicObject[] bills, OperateOption option) {
		OperationResult result = new OperationResult();
		if (option == null) {
			option = OperateOption.create();
		}
		BillEntityType type = Meta.get(entity);
		JSONObject op = type.getOperation(key);
		String name = op == null ? key : op.getString("name");
		Map<String, Object> operateMeta = new HashMap<>();
		operateMeta.put("key", key);
		operateMeta.put("name", name);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (Object cls : list(op, "plugins")) {
			AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) create((String) cls);
			plugin.setContext(type, operateMeta, option);
			plugins.add(plugin);
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		AddValidatorsEventArgs add = new AddValidatorsEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(prepare);
			plugin.onAddValidators(add);
		}
		List<AbstractValidator> validators = new ArrayList<>(add.getValidators());
		for (Object cls : list(op, "validators")) {
			validators.add((AbstractValidator) create((String) cls));
		}
		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (DynamicObject bill : bills) {
			valid.add(new ExtendedDataEntity(bill));
		}
		try {
			for (AbstractValidator validator : validators) {
				if (valid.isEmpty()) {
					break;
				}
				validator.setContext(entity, key, name, option, valid.toArray(new ExtendedDataEntity[0]));
				validator.initializeConfiguration();
				validator.initialize();
				validator.preparePropertys();
				validator.validate();
				result.getAllErrorOrValidateInfo().addAll(validator.getMessages());
				valid.removeIf(validator::isRefused);
			}
		} catch (RuntimeException e) {
			return fail(result, String.valueOf(e.getMessage()));
		}
		if (valid.size() < bills.length) {
			result.setSuccess(false);
		}
		// an operation given no bills still runs its plug-ins (one may cancel it); one whose bills
		// were all refused ends here
		if (valid.isEmpty() && bills.length > 0) {
			return result;
		}
		Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
		Map<DynamicObject, DynamicObject> loaded = new IdentityHashMap<>();
		for (ExtendedDataEntity e : valid) {
			loaded.put(e.getDataEntity(), e.getDataEntity().copy());
		}
		try {
			// audit stamps the current user and the time on the bills, unaudit clears them
			if ("audit".equals(key) || "unaudit".equals(key)) {
				for (ExtendedDataEntity e : valid) {
					DynamicObject bill = e.getDataEntity();
					if (bill.getDataEntityType().getProperty("auditor") != null) {
						bill.set("auditor", "audit".equals(key) ? RequestContext.get().getCurrUserId() : null);
						bill.set("auditdate", "audit".equals(key) ? TimeServiceHelper.now() : null);
					}
				}
			}
			BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
				if (before.cancel) {
					return fail(result, before.getCancelMessage() == null ? name + " cancelled" : before.getCancelMessage());
				}
			}
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(begin);
			}
			if (begin.isCancelOperation()) {
				return fail(result, name + " cancelled");
			}
			// an operation of type "donothing" has no effect of its own: only its plug-ins act
			if (op == null || !"donothing".equals(op.getString("type"))) {
				apply(key, entity, begin.getDataEntities(), loaded, snapshot.get(entity));
			}
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.endOperationTransaction(end);
			}
		} catch (RuntimeException e) {
			Store.restore(snapshot);
			return fail(result, String.valueOf(e.getMessage()));
		}
		for (ExtendedDataEntity e : valid) {
			result.getSuccessPkIds().add(e.getDataEntity().getPkValue());
		}
		AfterOperationArgs after = new AfterOperationArgs(key, valid);
		try {
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(after);
			}
		} catch (RuntimeException e) {
			result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, "Error", String.valueOf(e.getMessage())));
			result.setSuccess(false);
		}
		return result;
	}

	private static void apply(String key, String entity, DynamicObject[] bills, Map<DynamicObject, DynamicObject> loaded,
			Map<Long, DynamicObject> before) {
		String status = null;
		switch (key) {
		case "delete":
			for (DynamicObject bill : bills) {
				Store.remove(entity, bill.getPkValue());
			}
			return;
		case "save":
			status = "A";
			break;
		case "submit":
			status = "B";
			break;
		case "audit":
			status = "C";
			break;
		case "unaudit":
			status = "A";
			break;
		default:
			break;
		}
		for (DynamicObject bill : bills) {
			if (status != null && bill.getDataEntityType().getProperty("billstatus") != null
					&& !("save".equals(key) && !bill.getString("billstatus").isEmpty())) {
				bill.set("billstatus", status);
			}
		}
		for (int i = 0; i < bills.length; i++) {
			// the platform writes only the fields the operation changed: a record a plug-in saved
			// meanwhile keeps what it saved there
			DynamicObject stored = Store.get(entity, bills[i].getPkValue());
			if (stored != null && before != null && stored != before.get(bills[i].getPkValue()) && loaded.containsKey(bills[i])) {
				DynamicObject merged = stored.copy();
				merge(loaded.get(bills[i]), bills[i], merged);
				bills[i] = merged;
			}
		}
		SaveServiceHelper.save(bills);
	}

	private static void merge(DynamicObject loaded, DynamicObject now, DynamicObject target) {
		for (Map.Entry<String, Object> e : now.values().entrySet()) {
			Object was = loaded.values().get(e.getKey());
			if (e.getValue() instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
					DynamicObject old = find(was, row.getPkValue());
					DynamicObject cur = find(target.values().get(e.getKey()), row.getPkValue());
					if (old != null && cur != null) {
						merge(old, row, cur);
					}
				}
			} else if (Values.compare(e.getValue(), was) != 0) {
				target.values().put(e.getKey(), e.getValue());
			}
		}
	}

	private static DynamicObject find(Object rows, Object pk) {
		if (rows instanceof DynamicObjectCollection && Values.toLong(pk) != 0L) {
			for (DynamicObject row : (DynamicObjectCollection) rows) {
				if (pk.equals(row.getPkValue())) {
					return row;
				}
			}
		}
		return null;
	}

	private static OperationResult fail(OperationResult result, String message) {
		result.setSuccess(false);
		result.getSuccessPkIds().clear();
		result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, "Error", message));
		return result;
	}

	private static JSONArray list(JSONObject op, String name) {
		JSONArray a = op == null ? null : op.getJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
