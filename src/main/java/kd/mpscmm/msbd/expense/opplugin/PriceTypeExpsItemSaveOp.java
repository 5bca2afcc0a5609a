/*
 * Runs before the save transaction, returning at once for a null operation key or any key but
 * save, then fetching the entities being saved.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PriceTypeExpsItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        if (key == null || !"save".equals(key)) return;
        e.getDataEntities();
    }
}
