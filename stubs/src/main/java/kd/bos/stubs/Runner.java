// Stand-in for the host platform: the start. It does the host's part and no more: loads a JSON data
// file into the store, runs one operation or one push, and prints as JSON the result, the bills it
// changed or built, the messages sent and the quotes handed to the quote app (scm/quo).
//   Runner [--eas] [--option name=value]... DATA.json ENTITY KEY ID...     runs an operation
//   Runner [--eas] [--option name=value]... DATA.json ENTITY KEY new       runs it on the data file's "new" bills
//   Runner [--eas] [--option name=value]... DATA.json SOURCE TARGET ID...  runs a push
// --eas starts the EAS / supplier-side replacement on 127.0.0.1 and points the settings at it.
package kd.bos.stubs;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.message.MessageCenter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stub.dispatch.scm.quo.IQuoteOperateService;
import stub.eas.EasApiServer;

public final class Runner {
	private Runner() {
	}

	public static void main(String[] args) throws Exception {
		OperateOption option = OperateOption.create();
		EasApiServer eas = null;
		int i = 0;
		for (; i < args.length && args[i].startsWith("--"); i++) {
			if ("--eas".equals(args[i])) {
				eas = EasApiServer.start();
				System.setProperty("eas.url", eas.url());
				System.setProperty("xk.url", eas.url());
			} else if ("--option".equals(args[i])) {
				String[] kv = args[++i].split("=", 2);
				option.setVariableValue(kv[0], kv[1]);
			}
		}
		if (args.length - i < 4) {
			System.err.println("usage: Runner [--eas] [--option name=value]... DATA.json ENTITY KEY ID...|new | DATA.json SOURCE TARGET ID...");
			System.exit(2);
		}
		Store.loadFile(Paths.get(args[i]));
		Store.changes().clear();
		String entity = args[i + 1];
		String keyOrTarget = args[i + 2];
		Object[] ids;
		if ("new".equals(args[i + 3])) {
			// the bills of the data file's "new" key, handed to the operation as new bills
			ids = Store.newBills(entity);
		} else {
			ids = new Object[args.length - i - 3];
			for (int j = 0; j < ids.length; j++) {
				ids[j] = Long.valueOf(args[i + 3 + j]);
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		if (Meta.get(entity).getPushRule(keyOrTarget) != null) {
			try {
				List<Object> built = new ArrayList<>();
				for (ExtendedDataEntity target : ConvertServiceHelper.convert(entity, keyOrTarget, ids, option)) {
					Map<String, Object> json = (Map<String, Object>) Store.toJson(target.getDataEntity());
					Object attachments = target.getValue("botp_source_attachmentpanel_infos");
					if (attachments instanceof Map) {
						// panel -> the source bill ids of its attachments
						Map<String, List<String>> panels = new LinkedHashMap<>();
						((Map<String, List<AttachmentItemInfo>>) attachments).forEach((panel, items) -> panels.put(panel,
								items.stream().map(AttachmentItemInfo::getBillPkId).collect(Collectors.toList())));
						json.put("attachments", panels);
					}
					built.add(json);
				}
				out.put("success", true);
				out.put("built", built);
			} catch (KDException e) {
				out.put("success", false);
				out.put("message", e.getMessage());
			}
		} else {
			OperationResult result = OperationServiceHelper.executeOperate(keyOrTarget, entity, ids, option);
			out.put("success", result.isSuccess());
			out.put("ids", result.getSuccessPkIds());
			List<String> messages = new ArrayList<>();
			for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
				messages.add(info.getLevel() + " [" + info.getPkValue() + "] " + info.getMessage());
			}
			out.put("messages", messages);
		}
		Map<String, Object> changed = new LinkedHashMap<>();
		Store.changes().forEach((k, v) -> changed.put(k, v == null ? "deleted" : Store.toJson(v)));
		out.put("changed", changed);
		out.put("sent", MessageCenter.getSent());
		Map<String, Object> quo = new LinkedHashMap<>();
		quo.put("audited", IQuoteOperateService.getAudited().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
		quo.put("unaudited", IQuoteOperateService.getUnAudited().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
		out.put("quo", quo);
		if (eas != null) {
			out.put("eas", eas.requests());
			eas.stop();
		}
		System.out.println(Store.print(out));
	}
}
