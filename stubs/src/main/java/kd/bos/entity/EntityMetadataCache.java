// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: reads metadata/<entity>.json from the class path.
package kd.bos.entity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;

/**
 * A metadata file holds "name" (display name), "fields" (name: type, or [type, display name]),
 * "entries" (entry name: its fields), "unstoredentries" (entries with no table), and for plug-in hosts "operations" (key: class names) and
 * "formplugins" (class names). A type is text, long, int, decimal, boolean, date or an entity number.
 */
public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	private static final Map<String, Long> TABLE_IDS = new HashMap<>();

	private static final Map<Long, String> TABLE_ENTITIES = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static synchronized MainEntityType getDataEntityType(String entityNumber) {
		if (TYPES.containsKey(entityNumber)) {
			return TYPES.get(entityNumber);
		}
		MainEntityType type = null;
		InputStream in = EntityMetadataCache.class.getClassLoader()
				.getResourceAsStream("metadata/" + entityNumber + ".json");
		if (in != null) {
			try (Scanner scanner = new Scanner(in, "UTF-8")) {
				Map<String, Object> meta = SerializationUtils.fromJsonString(scanner.useDelimiter("\\A").next(), Map.class);
				type = new MainEntityType(entityNumber, (String) meta.get("name"),
						(Map<String, List<String>>) meta.get("operations"), (List<String>) meta.get("formplugins"));
				addFields(type, (Map<String, Object>) meta.get("fields"));
				Map<String, Object> entries = (Map<String, Object>) meta.get("entries");
				for (Map.Entry<String, Object> entry : (entries == null ? new LinkedHashMap<String, Object>() : entries).entrySet()) {
					List<String> unstored = (List<String>) meta.get("unstoredentries");
					EntryType entryType = new EntryType(entry.getKey(), unstored != null && unstored.contains(entry.getKey()));
					entryType.addProperty(new DynamicProperty("seq", "int", null));
					addFields(entryType, (Map<String, Object>) entry.getValue());
					type.addEntry(entryType);
				}
			}
		}
		TYPES.put(entityNumber, type);
		return type;
	}

	private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
		type.addProperty(new DynamicProperty("id", "long", null));
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			String fieldType;
			String displayName = null;
			if (field.getValue() instanceof List) {
				fieldType = (String) ((List<?>) field.getValue()).get(0);
				displayName = (String) ((List<?>) field.getValue()).get(1);
			} else {
				fieldType = (String) field.getValue();
			}
			if (fieldType.matches("text|long|int|decimal|boolean|date")) {
				type.addProperty(new DynamicProperty(field.getKey(), fieldType, displayName));
			} else {
				type.addProperty(new BasedataProp(field.getKey(), fieldType, displayName));
			}
		}
	}

	/**
	 * The id of an entity's main table, given out on first use.
	 */
	public static synchronized Long getTableId(String entityNumber) {
		Long tableId = TABLE_IDS.get(entityNumber);
		if (tableId == null) {
			tableId = Long.valueOf(TABLE_IDS.size() + 1);
			TABLE_IDS.put(entityNumber, tableId);
			TABLE_ENTITIES.put(tableId, entityNumber);
		}
		return tableId;
	}

	public static synchronized TableDefine loadTableDefine(Long tableId) {
		return new TableDefine(TABLE_ENTITIES.get(tableId));
	}

}
