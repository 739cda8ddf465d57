// Stand-in for the host platform (kd.bos): base of the convert (push) plug-ins; every event a no-op.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
	private BillEntityType srcMainType;
	private BillEntityType tgtMainType;
	private OperateOption option;

	/** Called by the push before the first event. */
	public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType, OperateOption option) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.option = option;
	}

	public BillEntityType getSrcMainType() {
		return srcMainType;
	}

	public BillEntityType getTgtMainType() {
		return tgtMainType;
	}

	public OperateOption getOption() {
		return option;
	}

	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
	}

	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
	}

	public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
	}

	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}
}
