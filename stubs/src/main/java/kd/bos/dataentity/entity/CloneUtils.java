// Stand-in for the platform class kd.bos.dataentity.entity.CloneUtils: copies a data object with its entries.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

	private final boolean clearPrimaryKeyValue;

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	/**
	 * Entry rows are copied too; referenced base data is shared.
	 */
	public Object clone(DynamicObjectType type, DynamicObject source) {
		DynamicObject copy = new DynamicObject(type);
		for (Map.Entry<String, Object> value : source.values.entrySet()) {
			if (value.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
				DynamicObjectCollection rowCopies = new DynamicObjectCollection(rows.getDynamicObjectType());
				for (DynamicObject row : rows) {
					rowCopies.add((DynamicObject) clone(row.getDynamicObjectType(), row));
				}
				copy.values.put(value.getKey(), rowCopies);
			} else {
				copy.values.put(value.getKey(), value.getValue());
			}
		}
		if (clearPrimaryKeyValue) {
			copy.values.remove("id");
		}
		return copy;
	}

}
