// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation and its registered plug-ins.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * Creates the plug-ins registered for the operation in the entity's metadata, lets them prepare and
 * add validators, runs the validators, and stops with their messages on an error. Otherwise it
 * calls beforeExecuteOperationTransaction and then saves ("save") or deletes ("delete") the bills.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, Object option) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		return executeOperate(operationKey, entityNumber, BusinessDataServiceHelper.load(pks, type), option);
	}

	/**
	 * The option argument is ignored in this stub, and only these plug-in events are raised,
	 * whereas the platform also reads an OperateOption and calls beginOperationTransaction and
	 * afterExecuteOperationTransaction.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			Object option) {
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		for (String plugInClass : EntityMetadataCache.getDataEntityType(entityNumber).getOperationPlugIns(operationKey)) {
			try {
				plugIns.add((AbstractOperationServicePlugIn) Class.forName(plugInClass).newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.onPreparePropertys(prepareArgs);
			plugIn.onAddValidators(validatorArgs);
		}
		ExtendedDataEntity[] extendedEntities = new ExtendedDataEntity[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			extendedEntities[i] = new ExtendedDataEntity(dataEntities[i]);
		}
		OperationResult result = new OperationResult();
		for (AbstractValidator validator : validatorArgs.getValidators()) {
			validator.setDataEntities(extendedEntities);
			validator.validate();
			result.getMessages().addAll(validator.getMessages());
			result.setSuccess(result.isSuccess() && !validator.hasError());
		}
		if (!result.isSuccess()) {
			return result;
		}
		BeforeOperationArgs args = new BeforeOperationArgs(operationKey, dataEntities);
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.beforeExecuteOperationTransaction(args);
		}
		// Only save and delete change stored data here; other keys such as submit or audit store
		// nothing, whereas the platform runs their configured operation.
		if ("save".equals(operationKey)) {
			SaveServiceHelper.save(dataEntities);
		} else if ("delete".equals(operationKey)) {
			Object[] pks = new Object[dataEntities.length];
			for (int i = 0; i < dataEntities.length; i++) {
				pks[i] = dataEntities[i].getPkValue();
			}
			DataStore.delete(entityNumber, pks);
		}
		return result;
	}

}
