// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a data object.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

	private final String name;

	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
		collection.addAll(properties.values());
		return collection;
	}

}
