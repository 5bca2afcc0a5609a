/*
 * Reads the general field-mapping configuration (msbd_fieldmap) for one pair of source and target
 * entities and turns its entry rows into a lookup map. The load step returns a configuration only
 * when exactly one enabled record matches both entities. The map step takes that record and
 * orients each srcfield/targetfield row by the side the caller chooses as key. A null from the
 * load step must be checked before the map step, which reads the record's rows directly.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通用映射配置（msbd_fieldmap）辅助类
 */
public class FieldMapHelper {

	/**
	 * 获取来源单据与目标实体的有效映射，不存在或不唯一时返回null
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @param targetEntity
	 *            目标业务实体
	 * @return DynamicObject 映射配置
	 */
	public static DynamicObject getFieldMapObj(String srcEntity, String targetEntity) {
		// The enable condition keeps disabled configurations out of the count, so a disabled
		// duplicate does not make the pair ambiguous.
		QFilter filter = new QFilter("srcentity", "=", srcEntity).and(new QFilter("targetentity", "=", targetEntity))
				.and(new QFilter("enable", "=", Boolean.TRUE));
		DynamicObject[] fieldMaps = BusinessDataServiceHelper.load("msbd_fieldmap",
				"id,srcentity,targetentity,enable,entryentity.srcfield,entryentity.targetfield", filter.toArray());
		// No match and two or more enabled matches both end here with null, so a caller cannot
		// tell a missing configuration from a duplicated one.
		if (fieldMaps.length != 1) {
			return null;
		}
		return fieldMaps[0];
	}

	/**
	 * 获取映射行：keyType为target时，key:目标字段，value:来源字段；否则反之
	 * 
	 * @param fieldMapObj
	 *            映射配置
	 * @param keyType
	 *            作为key的一方
	 * @return Map<String, String> 字段映射关系
	 */
	public static Map<String, String> getFieldMapByObj(DynamicObject fieldMapObj, String keyType) {
		Map<String, String> fieldMap = new HashMap<>(16);
		// Any keyType other than "target", including null, keys the map by source field.
		boolean isTargetKey = "target".equals(keyType);
		for (DynamicObject row : fieldMapObj.getDynamicObjectCollection("entryentity")) {
			String srcField = row.getString("srcfield");
			String targetField = row.getString("targetfield");
			// If two rows share the same key field, the later row overwrites the earlier one.
			fieldMap.put(isTargetKey ? targetField : srcField, isTargetKey ? srcField : targetField);
		}
		return fieldMap;
	}

}
