// Stand-in for the platform's database: every saved record of this process, held in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Saves keep a copy (without the rows of entries that have no table) and loads hand out fresh
 * copies, so a change reaches the store only through a save.
 */
public class DataStore {

	private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

	/**
	 * Gives ids to the object and its entry rows where they are 0, then stores a copy.
	 */
	public static synchronized void save(DynamicObject obj) {
		giveId(obj);
		for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
			if (prop instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
					giveId(row);
				}
			}
		}
		DynamicObject stored = copy(obj);
		for (EntryType entryType : ((MainEntityType) obj.getDynamicObjectType()).getAllEntities().values()) {
			if (entryType.isDbIgnore()) {
				stored.getDynamicObjectCollection(entryType.getName()).clear();
			}
		}
		table(obj.getDynamicObjectType().getName()).put(obj.getLong("id"), stored);
	}

	private static void giveId(DynamicObject obj) {
		if (obj.getLong("id") == 0) {
			obj.set("id", DBServiceHelper.genLongIds(obj.getDynamicObjectType().getName(), 1)[0]);
		}
	}

	public static synchronized List<DynamicObject> load(String entityNumber, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : table(entityNumber).values()) {
			boolean matched = true;
			for (QFilter filter : filters == null ? new QFilter[0] : filters) {
				matched = matched && filter.match(obj);
			}
			if (matched) {
				found.add(copy(obj));
			}
		}
		return found;
	}

	public static synchronized void delete(String entityNumber, Object[] pks) {
		table(entityNumber).keySet().removeAll(Arrays.asList(pks));
	}

	private static Map<Long, DynamicObject> table(String entityNumber) {
		Map<Long, DynamicObject> table = TABLES.get(entityNumber);
		if (table == null) {
			table = new LinkedHashMap<>();
			TABLES.put(entityNumber, table);
		}
		return table;
	}

	private static DynamicObject copy(DynamicObject obj) {
		return (DynamicObject) new CloneUtils(false, false).clone(obj.getDynamicObjectType(), obj);
	}

}
