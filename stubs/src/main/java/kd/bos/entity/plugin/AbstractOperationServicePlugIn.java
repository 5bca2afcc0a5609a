// Stand-in for the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn: the events of an operation plug-in.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

}
