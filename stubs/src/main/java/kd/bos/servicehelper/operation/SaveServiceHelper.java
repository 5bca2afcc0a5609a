// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DataStore.save(dataEntity);
		}
		return dataEntities;
	}

}
