// Stand-in for the platform's data model of a form: the one data object the form edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class DataModel {

	private final DynamicObject dataEntity;

	public DataModel(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public void setValue(String key, Object value) {
		dataEntity.set(key, value);
	}

	public Object getValue(String key) {
		return dataEntity.get(key);
	}

}
