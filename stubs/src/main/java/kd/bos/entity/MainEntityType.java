// Stand-in for the platform class kd.bos.entity.MainEntityType: an entity read from its metadata file.
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

	private final LocaleString displayName;

	private final Map<String, EntryType> entries = new LinkedHashMap<>();

	private final Map<String, List<String>> operationPlugIns;

	private final List<String> formPlugIns;

	public MainEntityType(String name, String displayName, Map<String, List<String>> operationPlugIns,
			List<String> formPlugIns) {
		super(name);
		this.displayName = new LocaleString(displayName);
		this.operationPlugIns = operationPlugIns == null ? Collections.<String, List<String>>emptyMap() : operationPlugIns;
		this.formPlugIns = formPlugIns == null ? Collections.<String>emptyList() : formPlugIns;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void addEntry(EntryType entryType) {
		entries.put(entryType.getName(), entryType);
		addProperty(new EntryProp(entryType));
	}

	public Map<String, EntryType> getAllEntities() {
		return entries;
	}

	/**
	 * Header fields and entry fields by name, without ids, seqs and the entries themselves.
	 */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : getProperties()) {
			if (!"id".equals(prop.getName()) && !(prop instanceof EntryProp)) {
				fields.put(prop.getName(), prop);
			}
		}
		for (EntryType entryType : entries.values()) {
			fields.putAll(entryType.getFields());
		}
		return fields;
	}

	/**
	 * Class names of the operation plug-ins registered for an operation key.
	 */
	public List<String> getOperationPlugIns(String operationKey) {
		List<String> plugIns = operationPlugIns.get(operationKey);
		return plugIns == null ? Collections.<String>emptyList() : plugIns;
	}

	public List<String> getFormPlugIns() {
		return formPlugIns;
	}

}
