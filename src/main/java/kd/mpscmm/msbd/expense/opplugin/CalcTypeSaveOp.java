/*
 * Runs before the save transaction of an operation, returning at once unless the operation key is
 * exactly save, then iterating over the bills being saved.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class CalcTypeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		
		String key = e.getOperationKey();
		if (key == null || !"save".equals(key)) return;
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject object : bills){
			
		}
	}

	
}
