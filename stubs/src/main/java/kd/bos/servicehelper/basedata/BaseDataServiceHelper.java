// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BaseDataServiceHelper {

	/**
	 * The stored unit conversion (bd_measureunitconv) of the material from unit to desunit, or null.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("unit", "=", srcUnitId))
				.and(new QFilter("desunit", "=", desUnitId));
		List<DynamicObject> convs = DataStore.load("bd_measureunitconv", filter.toArray());
		return convs.isEmpty() ? null : convs.get(0);
	}

	/**
	 * Base data that the org may use: here, whose use org is that org.
	 */
	public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		return new QFilter("useorg", "=", orgId);
	}

}
