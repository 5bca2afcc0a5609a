// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation and its registered plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, Object option) {
		throw new UnsupportedOperationException(operationKey);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			Object option) {
		throw new UnsupportedOperationException(operationKey);
	}

}
