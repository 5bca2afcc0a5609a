// Stand-in for the platform class kd.bos.servicehelper.botp.BFTrackerServiceHelper: link records read from the bills' source fields.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BFTrackerServiceHelper {

	/**
	 * Per bill, one link for each entry row that names its source bill, as a push leaves it
	 * (srcbillentity, srcbillid, srcbillentryid).
	 */
	public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
		Map<Long, List<BFRow>> sourceRows = new HashMap<>();
		for (DynamicObject bill : DataStore.load(entityNumber, new QFilter("id", "in", billIds).toArray())) {
			List<BFRow> rows = new ArrayList<>();
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				String srcEntity = entry.getString("srcbillentity");
				if (!srcEntity.isEmpty() && entry.getLong("srcbillid") != 0) {
					rows.add(new BFRow(
							new BFRowId(EntityMetadataCache.getTableId(entityNumber), bill.getLong("id"), entry.getLong("id")),
							new BFRowId(EntityMetadataCache.getTableId(srcEntity), entry.getLong("srcbillid"),
									entry.getLong("srcbillentryid"))));
				}
			}
			sourceRows.put(bill.getLong("id"), rows);
		}
		return sourceRows;
	}

}
