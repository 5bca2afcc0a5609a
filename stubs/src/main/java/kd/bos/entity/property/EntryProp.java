// Stand-in for the platform class kd.bos.entity.property.EntryProp: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

	private final EntryType itemType;

	public EntryProp(EntryType itemType) {
		super(itemType.getName(), "entry", null);
		this.itemType = itemType;
	}

	@Override
	public Object getEmptyValue() {
		return new DynamicObjectCollection(itemType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object convert(Object value) {
		DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
		if (value != null) {
			rows.addAll((Collection<DynamicObject>) value);
		}
		return rows;
	}

}
