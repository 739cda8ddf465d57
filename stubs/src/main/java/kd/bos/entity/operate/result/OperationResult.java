// Stand-in for the host platform (kd.bos): what an operation did: success, the ids done, the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
	private boolean success = true;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> infos = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return infos.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
		return infos;
	}
}
