// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * Whole objects with all their entries, whatever is selected.
	 */
	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
		return DataStore.load(entityNumber, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (DynamicObject obj : load(type.getName(), null, filters)) {
			objs.put(obj.getPkValue(), obj);
		}
		return objs;
	}

}
