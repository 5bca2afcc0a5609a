// Stand-in for the platform class kd.bos.entity.EntryType: the row type of an entry.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	private final boolean dbIgnore;

	public EntryType(String name, boolean dbIgnore) {
		super(name);
		this.dbIgnore = dbIgnore;
	}

	/**
	 * An entry without a table of its own: the store keeps none of its rows.
	 */
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	/**
	 * The entry's fields, without its id and seq.
	 */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : getProperties()) {
			if (!"id".equals(prop.getName()) && !"seq".equals(prop.getName())) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}

}
