// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: a list of data objects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType itemType;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/**
	 * The item type; for a collection made without one, the type of its first item.
	 */
	public DynamicObjectType getDynamicObjectType() {
		if (itemType != null || isEmpty()) {
			return itemType;
		}
		return get(0).getDynamicObjectType();
	}

	public DynamicObject addNew() {
		DynamicObject item = new DynamicObject(getDynamicObjectType());
		add(item);
		return item;
	}

}
