// Stand-in for the host platform (kd.bos): the selected source rows; a plug-in may refuse them with
// the filter expression "false" and a description.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BeforeBuildRowConditionEventArgs {
	private final List<ListSelectedRow> selectedRows;
	private String custFilterDesc;
	private String custFilterExpression;

	public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public String getCustFilterDesc() {
		return custFilterDesc;
	}

	public void setCustFilterDesc(String custFilterDesc) {
		this.custFilterDesc = custFilterDesc;
	}

	public String getCustFilterExpression() {
		return custFilterExpression;
	}

	public void setCustFilterExpression(String custFilterExpression) {
		this.custFilterExpression = custFilterExpression;
	}
}
