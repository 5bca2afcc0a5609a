// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Rows are keyed by the selected names ("x as y" keys the column y); base data gives its pk. When an
 * entry field ("entry.field") is selected there is one row per entry row.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
		String[] columns = selectFields.split(",");
		String[] paths = new String[columns.length];
		String[] keys = new String[columns.length];
		String entryName = null;
		for (int i = 0; i < columns.length; i++) {
			String[] pathAndKey = columns[i].trim().split("\\s+as\\s+");
			paths[i] = pathAndKey[0];
			keys[i] = pathAndKey[pathAndKey.length - 1];
			int dot = paths[i].indexOf('.');
			if (dot > 0 && EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities()
					.containsKey(paths[i].substring(0, dot))) {
				entryName = paths[i].substring(0, dot);
			}
		}
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject obj : DataStore.load(entityNumber, filters)) {
			if (entryName == null) {
				rows.add(row(obj, null, null, paths, keys));
			} else {
				for (DynamicObject entry : obj.getDynamicObjectCollection(entryName)) {
					rows.add(row(obj, entry, entryName + ".", paths, keys));
				}
			}
		}
		return rows;
	}

	private static DynamicObject row(DynamicObject obj, DynamicObject entry, String entryPrefix, String[] paths, String[] keys) {
		DynamicObject row = new DynamicObject();
		for (int i = 0; i < paths.length; i++) {
			Object value = entry != null && paths[i].startsWith(entryPrefix)
					? entry.get(paths[i].substring(entryPrefix.length()))
					: obj.get(paths[i]);
			row.set(keys[i], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return row;
	}

	public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityNumber, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityNumber, QFilter[] filters) {
		return !DataStore.load(entityNumber, filters).isEmpty();
	}

}
