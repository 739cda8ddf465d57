/*
 * Submit plugin for notice bills: it loads the header fields and entry collection that
 * SouNoticeValidator reads and registers that validator, without changing any field values itself.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.sou.opplugin.validator.SouNoticeValidator;

public class SouNoticeSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("billdate");
		fieldKeys.add("duedate");
		fieldKeys.add("supscope");
		fieldKeys.add("entryentity");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		e.addValidator(new SouNoticeValidator());
	}

}
