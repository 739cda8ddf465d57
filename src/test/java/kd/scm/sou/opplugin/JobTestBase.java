/*
 * Base of the job tests. It resets the store, the sent messages and the clock.now property before
 * each test, and removes the property after. Static helpers load data, run an operation by ids,
 * push bills between entities and read stored rows.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import org.junit.After;
import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.message.MessageCenter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stubs.Store;

/**
 * Runs a job as the runner does: the data put into the store, the operation run through the
 * plug-ins and validators the metadata binds. The clock stands at 2026-06-01 12:00:00.
 */
public abstract class JobTestBase {
	@Before
	public void clearStore() {
		Store.clear();
		MessageCenter.clear();
		System.setProperty("clock.now", "2026-06-01 12:00:00");
	}

	@After
	public void clearSettings() {
		System.clearProperty("clock.now");
	}

	/** Loads data written with single quotes for readability. */
	protected static void data(String json) {
		// Every single quote becomes a double quote, so no value can hold an apostrophe.
		Store.loadJson(json.replace('\'', '"'));
	}

	protected static OperationResult run(String entity, String key, Object... ids) {
		return run(entity, key, OperateOption.create(), ids);
	}

	protected static OperationResult run(String entity, String key, OperateOption option, Object... ids) {
		Object[] pks = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Ids must be Numbers; ints and longs both become long pks.
			pks[i] = ((Number) ids[i]).longValue();
		}
		return OperationServiceHelper.executeOperate(key, entity, pks, option);
	}

	protected static List<DynamicObject> push(String source, String target, Object... ids) {
		return ConvertServiceHelper.push(source, target, ids, OperateOption.create());
	}

	protected static DynamicObject stored(String entity, long id) {
		return Store.get(entity, id);
	}
}
