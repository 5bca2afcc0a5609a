/*
 * Looks up expense records (msbd_expensebill rows tied to a business bill through bizbillid),
 * rebuilds and summarises their per-row expense items, and reads the field mapping between a
 * source bill and the price model entity msbd_pricetax_expenses. The rowExpsSum* methods group row
 * expense entries into maps keyed "priceTypeId&currencyId", and rowExpsToBillEntry takes such a
 * map to update, add or delete bill-level expense entries. DOToStr and strToDynamicObjectColl form
 * a pair: one flattens entry rows to a JSON list of field values, the other rebuilds rows from it
 * and loads the referenced basedata in batches. The mapping helpers build select strings and error
 * messages from one model-to-source field map, and the remaining methods convert unit quantities
 * and choose rounding modes and precisions. Every method is static and no mutable state is shared
 * between calls.
 */
package kd.mpscmm.msbd.expense.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.expense.common.enums.ExpenseSourceEnum;

/**
 * 费用信息辅助类
 */
public class ExpenseBillHelper {
	private static final Log logger = LogFactory.getLog(ExpenseBillHelper.class);

	// 默认值
	private static final BigDecimal ZERO = BigDecimal.ZERO;
	// 单位精度
	private static final String UNIT_PRECISION = "precision";
	// 单位精度计算方式
	private static final String UNIT_PRECISIONTYPE = "precisionaccount";
	// 分子
	private static final String CONV_NUMERATOR = "numerator";
	// 分母
	private static final String CONV_DENOMINATOR = "denominator";

	/**
	 * 根据源单的单据ID，判断是否存在对应费用信息
	 *
	 * @param billId
	 *      源单据id
	 * @return boolean 是否存在对应费用信息
	 */
	public static boolean isExistExpenseByBillId(Long billId) {
		// A null or zero id returns false at once, with no database query.
		if (CommonUtils.isNull(billId) || billId.longValue() == 0) {
			return false;
		}

		// True when at least one expense bill carries this id in bizbillid; several such bills
		// still give a single true.
		boolean isExist = QueryServiceHelper.exists("msbd_expensebill",
				new QFilter[] { new QFilter("bizbillid", "=", billId) });
		return isExist;
	}

	/**
	 * 根据源单的单据ID集合，获取存在对应费用信息的单据id集合
	 * 
	 * @param billIds
	 *            源单据的单据ID集合
	 * @return Set<Long> 存在对应费用信息的单据id集合
	 */
	public static Set<Long> isExistExpenseByBillIds(List<Long> billIds) {
		// The same empty set comes back for a null list and for an empty list, so callers never
		// receive null.
		Set<Long> bizBillWithExps = new HashSet<>(8);
		if (CommonUtils.isNull(billIds)) {
			return bizBillWithExps;
		}
		if (billIds.size() == 0) {
			return bizBillWithExps;
		}

		// Only id and bizbillid are selected; if two expense bills point at the same source bill,
		// the set holds that source id once.
		DynamicObjectCollection expenseBills = QueryServiceHelper.query("msbd_expensebill", "id,bizbillid",
				new QFilter[] { new QFilter("bizbillid", "in", billIds) });
		for (DynamicObject expensebill : expenseBills) {
			bizBillWithExps.add(expensebill.getLong("bizbillid"));
		}

		return bizBillWithExps;
	}

	/**
	 * 根据源单的单据ID集合，获取对应的费用信息。
	 * 
	 * @param billIds
	 *            源单据的单据ID集合
	 * @return Map<Long, DynamicObject> 单据ID和费用信息的对应关系
	 */
	public static Map<Long, DynamicObject> getExpenseByBillIds(Set<Long> billIds) {
		// Keyed by bizbillid; when several expense bills share one source id, the last one loaded
		// replaces the earlier ones in the map.
		Map<Long, DynamicObject> expenseMap = new HashMap<>(8);
		if (CommonUtils.isNull(billIds)) {
			return expenseMap;
		}

		// This first load reads only id and bizbillid, to learn the primary keys of the matching
		// expense bills.
		DynamicObject[] expenseObjs = BusinessDataServiceHelper.load("msbd_expensebill", "id,bizbillid",
				new QFilter[] { new QFilter("bizbillid", "in", billIds) });
		Object[] expsPks = new Object[expenseObjs.length];
		for (int i = 0; i < expenseObjs.length; i++) {
			expsPks[i] = expenseObjs[i].getPkValue();
		}

		// The second load passes the full entity type from the metadata cache, so the objects
		// carry their entries, including billexpenseentry and rowexpenseentry, which
		// expandRowExpenseEntrys reads next.
		DynamicObjectType expsDOType = (DynamicObjectType) EntityMetadataCache.getDataEntityType("msbd_expensebill");
		DynamicObject[] expenseBillDOs = BusinessDataServiceHelper.load(expsPks, expsDOType);
		for (DynamicObject expenseBill : expenseBillDOs) {
			Long bizBillId = expenseBill.getLong("bizbillid");
			// Row entries are rebuilt before the bill is stored, so every object in the returned
			// map already has rowexpenseentry filled from the saved JSON.
			expandRowExpenseEntrys(expenseBill);
			expenseMap.put(bizBillId, expenseBill);
		}

		return expenseMap;
	}

	/**
	 * 将费用项目分录转到费用分录
	 * 
	 * @param expenseBill
	 *            费用信息
	 */
	public static void expandRowExpenseEntrys(DynamicObject expenseBill) {
		// Restores the row-level expense entries from the JSON text kept on each bill-level
		// expense entry in its rowexpensejson_tag field.
		DynamicObjectCollection billExpsEntryColl = expenseBill
				.getDynamicObjectCollection("billexpenseentry"); // 费用分录
		DynamicObjectCollection rowExpsEntryColl = expenseBill
				.getDynamicObjectCollection("rowexpenseentry"); // 费用项目分录
		// Runs only when rowexpenseentry is empty, so a second call on the same bill does not
		// append the rows a second time.
		if (rowExpsEntryColl.size() == 0) {
			EntryType rowExpEtryType = (EntryType) rowExpsEntryColl
					.getDynamicObjectType();

			Iterator<DynamicObject> billExpsEntryitr = billExpsEntryColl
					.iterator();
			while (billExpsEntryitr.hasNext()) {
				DynamicObject billExpsEntry = billExpsEntryitr
						.next();
				String rowJsonStr = billExpsEntry.getString("rowexpensejson_tag");
				// Each bill entry's JSON may hold several rows; the parsed rows are appended to
				// rowExpsEntryColl, and an empty or null string adds nothing.
				strToDynamicObjectColl(rowJsonStr, rowExpsEntryColl, rowExpEtryType);
			}
		}
	}

	/**
	 * 费用更新
	 * 
	 * @param bizBillEntity
	 *            源单据实体标识
	 * @param bizBillIds
	 *            单据ID集合
	 * @return Map<Long, DynamicObject> 单据ID和费用信息的对应关系
	 */
	public static Map<Long, DynamicObject> updateExpense(String bizBillEntity, Long[] bizBillIds) {
		// Result map built from a fresh reload rather than from objects the service may hold.
		Map<Long, DynamicObject> expenseRslt = new HashMap<>(8);
		// Duplicate ids in the array collapse in the set; a null array makes Arrays.asList throw
		// NullPointerException.
		Set<Long> billIds = new HashSet<>(Arrays.asList(bizBillIds));
		// The reload on the next line comes after this call, so the map is read from storage only
		// once the update has returned.
		ExpenseService.updateExpense(bizBillEntity, billIds, null);
		expenseRslt.putAll(getExpenseByBillIds(billIds));
		return expenseRslt;
	}

	/**
	 * 改价单-费用项目分录，转到费用分录中
	 * 
	 * @param billExpsEtrys
	 *            费用分录
	 * @param billExpEtryType
	 *            费用分录 实体类型
	 * @param rowExpEntrys
	 *            费用项目分录 实体集合
	 * @param rowExpMap
	 *            费用项目分录 汇总map集合
	 * @return DynamicObjectCollection 费用分录 动态对象集合
	 */
	public static DynamicObjectCollection rowExpsToBillEntry(final DynamicObjectCollection billExpsEtrys,
			final EntryType billExpEtryType, final DynamicObjectCollection rowExpEntrys,
			final Map<String, Map<String, Object>> rowExpMap) {

		// Merges summed expense-item rows into the bill expense entries in place and returns the
		// same collection it was given. Matching is by price type id plus currency id; a missing
		// price type or currency counts as id 0, and a delete marker's ids come from its key.
		DynamicObjectCollection billExpsColl = new DynamicObjectCollection();

		// A null summary map skips the merge entirely, but the cleanup pass further down still
		// runs over the existing entries.
		if (!CommonUtils.isNull(rowExpMap)) {
			Map<String, Map<String, Object>> rowExpMap_new = new HashMap<>(8);
			// With no bill entries at all, nothing can match, so every summary (delete markers
			// included) goes to the add step, where markers are skipped for lacking objects.
			if (billExpsEtrys.size() > 0) {
				for (Entry<String, Map<String, Object>> row : rowExpMap.entrySet()) {
					String key = row.getKey().toString();
					Map<String, Object> expsInfoMap = row.getValue();
					if (expsInfoMap == null)
						continue;

					// The delbillexp flag is set only by rowExpsSumExcludeCurrent and
					// rowExpsSumExcludeDelRows, for a dimension that no remaining row uses.
					boolean delBillExp = expsInfoMap.get("delbillexp") == null ? false
							: (boolean) expsInfoMap.get("delbillexp");
					DynamicObject priceTypeObj = (DynamicObject) expsInfoMap.get("pricetypeobj");
					DynamicObject currencyObj = (DynamicObject) expsInfoMap.get("currencyobj");
					// A missing price type or currency is treated as id 0 so the comparisons below
					// stay numeric.
					Long priceTypeId_row = priceTypeObj == null ? 0 : priceTypeObj.getLong("id");
					Long currencyId_row = currencyObj == null ? 0 : currencyObj.getLong("id");

					if (delBillExp) {
						// The dimension of a delete marker is the one its key names.
						priceTypeId_row = Long.valueOf(key.split("&")[0]);
						currencyId_row = Long.valueOf(key.split("&")[1]);
						for (DynamicObject billExpsEtry : billExpsEtrys) {
							DynamicObject priceType = billExpsEtry.getDynamicObject("pricetype");
							DynamicObject currency = billExpsEtry.getDynamicObject("currency");
							Long priceTypeId_bill = priceType == null ? 0 : priceType.getLong("id");
							Long currencyId_bill = currency == null ? 0 : currency.getLong("id");
							// Long.equals compares values; a bill entry lacking price type or
							// currency compares as 0, so a key of "0&0" would match it.
							if (priceTypeId_row.equals(priceTypeId_bill) && currencyId_row.equals(currencyId_bill)) {
								// Only the first matching entry is removed, and the break ends the
								// loop right after the removal so iteration never continues over
								// the changed collection.
								billExpsEtrys.remove(billExpsEtry);
								break;
							}
						}

					} else {
						// Summaries without both objects are neither matched nor added;
						// rowExpsSumByAll can produce these for rows without a currency, grouped
						// under currency "0".
						if (priceTypeObj == null || currencyObj == null) {
							continue;
						}

						boolean isExist = false;

						// 如果分录中的价格类型、币种与费用项目中的价格类型、币种一致，则更新分录的金额
						for (DynamicObject billExpsEtry : billExpsEtrys) {
							DynamicObject priceType = billExpsEtry.getDynamicObject("pricetype");
							DynamicObject currency = billExpsEtry.getDynamicObject("currency");
							if (CommonUtils.isNull(priceType) || CommonUtils.isNull(currency)) {
								continue;
							}
							// 更新
							if (priceTypeId_row != priceType.getLong("id") || currencyId_row != currency.getLong("id")) {
								continue;
							}

							// Summed values overwrite the first bill entry of this dimension; the
							// break leaves any later entry with the same dimension untouched.
							billExpsEtry.set("priceval", expsInfoMap.get("priceval"));
							billExpsEtry.set("caltypeval", expsInfoMap.get("caltypeval"));
							billExpsEtry.set("amount", expsInfoMap.get("amount"));

							isExist = true;
							break;
						}

						// 如果分录中的价格类型、币种与费用项目中的价格类型、币种都不一致，则在分录中新增一条
						if (!isExist) {
							// Kept under its original key so the add step below builds one new
							// bill entry per unmatched dimension.
							rowExpMap_new.put(key, expsInfoMap);
						}
					}
				}
			} else {
				rowExpMap_new.putAll(rowExpMap);
			}

			if (!CommonUtils.isNull(rowExpMap_new)) {
				int mapSize = rowExpMap_new.size();

				long stime = System.currentTimeMillis();
				// One id is drawn per queued summary; i advances only when a row is really built,
				// so rows take the ids in order from the start of the array.
				long[] ids = DBServiceHelper.genLongIds("billexpenseentry", mapSize);
				long ftime = System.currentTimeMillis();

				int i = 0;
				for (Entry<String, Map<String, Object>> row : rowExpMap_new.entrySet()) {
					String key = row.getKey().toString();
					Map<String, Object> expsInfoMap_new = row.getValue();
					if (expsInfoMap_new == null)
						continue;
					DynamicObject priceTypeObj = (DynamicObject) expsInfoMap_new.get("pricetypeobj");
					DynamicObject currencyObj = (DynamicObject) expsInfoMap_new.get("currencyobj");
					if (priceTypeObj == null || currencyObj == null)
						continue;
					DynamicObject addBillExpsRow = new DynamicObject(billExpEtryType);
					addBillExpsRow.set("id", ids[i]);
					addBillExpsRow.set("pricetype", priceTypeObj);
					addBillExpsRow.set("currency", currencyObj);
					// Calculation type and tax flag come from the price type object, not from the
					// summary map, so the new row follows the price type's own settings.
					addBillExpsRow.set("caltype", priceTypeObj.getDynamicObject("calctype"));
					addBillExpsRow.set("priceval", expsInfoMap_new.get("priceval"));
					addBillExpsRow.set("caltypeval", expsInfoMap_new.get("caltypeval"));
					addBillExpsRow.set("amount", expsInfoMap_new.get("amount"));
					addBillExpsRow.set("istax", priceTypeObj.get("istax"));
					// Marked as SUM source, which keeps these rows subject to the dimension check
					// in the cleanup pass below.
					addBillExpsRow.set("source", ExpenseSourceEnum.SUM.getValue());
					billExpsColl.add(addBillExpsRow);
					i++;
				}
			}
		}
		// New rows join the collection before cleanup, so they are checked against the row entries
		// like any existing entry.
		billExpsEtrys.addAll(billExpsColl);

		// 删除分录中多余记录
		DynamicObjectCollection needRemove = new DynamicObjectCollection();

		// An entry survives when its price type and currency match at least one row entry. Entries
		// lacking price type or currency, and manual entries whose price is null or zero, skip the
		// check and are always kept. Example: a SUM entry for 1001&7 whose last row entry was
		// deleted is removed here.
		for (int m = 0; m < billExpsEtrys.size(); m++) {
			boolean isExist = false;
			DynamicObject priceType = billExpsEtrys.get(m).getDynamicObject("pricetype");
			DynamicObject currency = billExpsEtrys.get(m).getDynamicObject("currency");
			BigDecimal priceVal = billExpsEtrys.get(m).getBigDecimal("priceval");
			String source = billExpsEtrys.get(m).getString("source");
			// 分录中的价格类型、币种不为空，且价格不为空（或非手工来源）
			if (!(priceType == null || currency == null)
					&& (!(priceVal == null || priceVal.compareTo(BigDecimal.ZERO) == 0)
							|| !ExpenseSourceEnum.MANUL.getValue().equals(source))) {
				for (int n = 0; n < rowExpEntrys.size(); n++) {
					DynamicObject r_priceType = rowExpEntrys.get(n).getDynamicObject("r_pricetype");
					DynamicObject r_currency = rowExpEntrys.get(n).getDynamicObject("r_currency");
					if (r_priceType == null || r_currency == null) {
						continue;
					}
					// Both sides are primitive longs from getLong, so == compares values; row
					// entries missing either object were skipped just above.
					if (priceType.getLong("id") == r_priceType.getLong("id")
							&& currency.getLong("id") == r_currency.getLong("id"))
						isExist = true;
					if (isExist)
						break;
				}
			} else {
				isExist = true;
			}

			if (!isExist) {
				needRemove.add(billExpsEtrys.get(m));
			}
		}
		// Removal waits until the scan ends so the index m keeps pointing at the right entries
		// during the loop.
		billExpsEtrys.removeAll(needRemove);

		// The same collection passed in is returned, now changed in place.
		return billExpsEtrys;
	}

	/**
	 * 汇总费用项目分录
	 * 
	 * @param rowExpEntrys
	 *            费用项目分录 实体集合
	 * @return Map<String, Map<String, Object>> 汇总后的费用项目分录
	 */
	public static Map<String, Map<String, Object>> rowExpsSumByAll(final DynamicObjectCollection rowExpEntrys) {
		// Groups every row expense entry that has a price type, keyed by price type pk and
		// currency pk. A later row of a group assumes r_priceval, r_caltypeval and r_amount are
		// non-null, because they are added to the stored values.
		Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);
		for (int i = 0; i < rowExpEntrys.size(); i++) {
			DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
			if (r_priceTypeObj == null)
				continue;
			String r_priceType = r_priceTypeObj.getPkValue().toString();

			DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
			String r_currency = "0";
			if (r_currencyObj != null)
				r_currency = r_currencyObj.getPkValue().toString();

			// Key is "priceTypePk&currencyPk"; a row with no currency is grouped under currency
			// "0", and a row with no price type is left out entirely.
			String rowExpMapKey = r_priceType + "&" + r_currency;

			// 第一次读，将该分录存入到Map中
			if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey))) {
				Map<String, Object> rowInfoMap = new HashMap<>(8);
				rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
				rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
				rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
				rowInfoMap.put("pricetypeobj", r_priceTypeObj);
				rowInfoMap.put("currencyobj", r_currencyObj);
				rowExpMap.put(rowExpMapKey, rowInfoMap);
			} else {
				// Price merging depends on the current row's calculation type: with no calcbase
				// prices add up, for example 5 and 6 give 11; with a calcbase equal prices stay, 5
				// and 5 give 5, but differing ones drop the summary price to 0.
				BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
				BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
				DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
				String calcBase = calType == null ? "" : calType.getString("calcbase");
				// 价格类型的计算基础为空
				if (StringUtils.isEmpty(calcBase)) {
					rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
				} else {
					// 价格类型的计算基础不为空
					if (priceValInMap.compareTo(priceVal_row) != 0) {
						rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
					}
				}

				// Calculation-base values and amounts always add up, whatever the calcbase; for
				// example amounts 20 and 30 give 50.
				BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
				BigDecimal r_calTypeVal = calTypeVal_sum
						.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
				rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

				BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
				BigDecimal r_amount = amount_sum
						.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
				rowExpMap.get(rowExpMapKey).put("amount", r_amount);

				// The object references are replaced by the latest row's; they share the key's
				// ids, so only the loaded object instance changes.
				rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);
				rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
			}
		}

		return rowExpMap;
	}

	/**
	 * 汇总除当前行以外的费用项目分录
	 * 
	 * @param rowExpEntrys
	 *            费用项目分录 实体集合
	 * @param priceTypeId
	 *            价格类型ID
	 * @param currencyId
	 *            币种ID
	 * @param rowIndex
	 *            当前行索引
	 * @return Map<String, Map<String, Object>> 汇总后的除当前行以外的费用项目分录
	 */
	public static Map<String, Map<String, Object>> rowExpsSumExcludeCurrent(
			final DynamicObjectCollection rowExpEntrys, final Long priceTypeId, final Long currencyId,
			final int rowIndex) {
		// Builds at most one entry, under the key built from the given ids; a currencyId of 0
		// matches rows that have no currency, since those are read as "0".
		Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);

		// Long.toString gives the same "priceType&currency" text the other summing methods build
		// from pks.
		String rowExpMapKey = priceTypeId + "&" + currencyId;

		for (int i = 0; i < rowExpEntrys.size(); i++) {
			DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
			if (r_priceTypeObj == null)
				continue;
			String r_priceType = r_priceTypeObj.getPkValue().toString();

			DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
			String r_currency = "0";
			if (r_currencyObj != null)
				r_currency = r_currencyObj.getPkValue().toString();

			// 统计除了传入行索引的其它行中的改价项目信息(priceTypeId和currencyId表示改价项目的维度)
			if (!(i == rowIndex)) {
				// Long.valueOf parses the pk strings, so price type and currency pks must be
				// numeric here.
				if (priceTypeId.equals(Long.valueOf(r_priceType)) && currencyId.equals(Long.valueOf(r_currency))) {
					// 第一次读 将该分录存入到map中
					if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey))) {
						Map<String, Object> rowInfoMap = new HashMap<String, Object>(8);
						rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
						rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
						rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
						rowInfoMap.put("pricetypeobj", r_priceTypeObj);
						rowInfoMap.put("currencyobj", r_currencyObj);
						rowExpMap.put(rowExpMapKey, rowInfoMap);
					} else {
						// Same merge rule as rowExpsSumByAll: prices add when calcbase is empty
						// and collapse to zero on a mismatch otherwise, while caltypeval and
						// amount always add.
						BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
						BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
						DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
						String calcBase = calType == null ? "" : calType.getString("calcbase");
						if (StringUtils.isEmpty(calcBase)) {
							rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
						} else {
							if (priceValInMap.compareTo(priceVal_row) != 0) {
								rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
							}
						}

						BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
						BigDecimal r_calTypeVal = calTypeVal_sum
								.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
						rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

						BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
						BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
						rowExpMap.get(rowExpMapKey).put("amount", r_amount);

						rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);
						rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
					}
				}
			}
		}

		// 如果没有统计到除当前行以外的其它行的改价项目信息，则说明在分录中当前行已是唯一的对应费用并未重复对应其它行，此时删除对应分录的改价项目
		if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey))) {
			// The marker carries no price type or currency objects, which is why
			// rowExpsToBillEntry reads a marker's dimension from its key. Example: rows 0 and 2
			// both use 1001&7 and rowIndex is 2, so row 0 alone is summed; if row 2 were the only
			// one, the result would be {"1001&7": {delbillexp: true}}.
			Map<String, Object> rowInfoMap = new HashMap<String, Object>(8);
			rowInfoMap.put("delbillexp", true);
			rowExpMap.put(rowExpMapKey, rowInfoMap);
		}

		return rowExpMap;
	}

	/**
	 * 汇总并排除删除行的费用项目分录
	 * 
	 * @param rowExpEntrys
	 *            费用项目分录 实体集合
	 * @param rowIndexs
	 *            费用项目分录 删除行索引List
	 * @return Map<String, Map<String, Object>> 汇总并排除删除行后的费用项目分录
	 */
	public static Map<String, Map<String, Object>> rowExpsSumExcludeDelRows(
			final DynamicObjectCollection rowExpEntrys, final List<Integer> rowIndexs) {
		// Works in two passes over the deleted indexes: the first sums surviving rows that share a
		// deleted row's dimension, the second adds a delete marker for each dimension with no
		// survivor.
		Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);

		for (Integer rowIndex : rowIndexs) {
			// Each index must lie within rowExpEntrys; deleted rows without price type or currency
			// are ignored in both passes.
			DynamicObject del_priceTypeObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_pricetype");
			if (del_priceTypeObj == null)
				continue;

			DynamicObject del_currencyObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_currency");
			if (del_currencyObj == null)
				continue;

			Long del_priceTypeId = Long.valueOf(del_priceTypeObj.getPkValue().toString());
			Long del_currencyId = Long.valueOf(del_currencyObj.getPkValue().toString());

			// A dimension is recorded only when a survivor was found, so a dimension with none is
			// scanned again for each deleted row that has it, with the same empty outcome.
			String delKey = del_priceTypeObj.getPkValue().toString() + "&" + del_currencyObj.getPkValue().toString();
			// 已统计过此维度的费用项目分录
			if (rowExpMap.get(delKey) != null)
				continue;
			// Unlike rowExpsSumByAll, rows lacking a currency are skipped here instead of being
			// grouped under currency "0".
			for (int i = 0; i < rowExpEntrys.size(); i++) {
				DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
				if (r_priceTypeObj == null)
					continue;
				DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
				if (r_currencyObj == null)
					continue;
				String r_priceType = r_priceTypeObj.getPkValue().toString();
				String r_currency = r_currencyObj.getPkValue().toString();
				String rowExpMapKey = r_priceType + "&" + r_currency;

				// 判断改价项目分录中是否包含与删除行相同的价格类型和币种（包含则进行统计汇总），删除行本身不参与统计
				if (!rowIndexs.contains(i)) {
					if (del_priceTypeId.equals(Long.valueOf(r_priceType))
							&& del_currencyId.equals(Long.valueOf(r_currency))) {
						// 第一次读，将该分录存入到Map中
						if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey))) {
							Map<String, Object> rowInfoMap = new HashMap<String, Object>(8);
							rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
							rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
							rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
							rowInfoMap.put("pricetypeobj", r_priceTypeObj);
							rowInfoMap.put("currencyobj", r_currencyObj);
							rowExpMap.put(rowExpMapKey, rowInfoMap);
						} else {
							// Same merge rule as the other summing methods: prices add with no
							// calcbase and collapse to zero on a mismatch otherwise, while
							// caltypeval and amount always add.
							BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
							BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
							DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
							String calcBase = calType == null ? "" : calType.getString("calcbase");
							// 价格类型的计算基础为空
							if (StringUtils.isEmpty(calcBase)) {
								rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
							} else {
								// 价格类型的计算基础不为空
								if (priceValInMap.compareTo(priceVal_row) != 0) {
									rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
								}
							}

							BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
							BigDecimal r_calTypeVal = calTypeVal_sum
									.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
							rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

							BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
							BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
							rowExpMap.get(rowExpMapKey).put("amount", r_amount);
							rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);
							rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
						}
					}
				}
			}
		}

		// 针对删除行的价格类型和币种维度，
		// in: 改价项目分录中包含与删除行相同的价格类型和币种维度的记录
		// notin: 改价项目分录中没有包含与删除行相同的价格类型和币种维度的记录
		// 对于in则什么都不做,只要有再次出现,则不删除, 否则在费用分录中删除对应行
		// 对于notin,在rowExpMap中增加此维度的记录,且增加键：delbillexp=true

		for (Integer rowIndex : rowIndexs) {
			DynamicObject del_priceTypeObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_pricetype");
			if (del_priceTypeObj == null)
				continue;
			DynamicObject del_currencyObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_currency");
			if (del_currencyObj == null)
				continue;

			Long del_priceTypeId = Long.valueOf(del_priceTypeObj.getPkValue().toString());
			Long del_currencyId = Long.valueOf(del_currencyObj.getPkValue().toString());

			// The key is built from the parsed ids and matches the pk-string keys of the first
			// pass when the pks are plain numbers.
			String rowExpKey = del_priceTypeId + "&" + del_currencyId;

			// notin的条件
			if (CommonUtils.isNull(rowExpMap.get(rowExpKey))) {
				Map<String, Object> rowInfoMap = new HashMap<String, Object>(8);
				rowInfoMap.put("delbillexp", true);
				// Unlike rowExpsSumExcludeCurrent, this marker keeps its objects, though
				// rowExpsToBillEntry still takes the dimension from the key.
				rowInfoMap.put("pricetypeobj", del_priceTypeObj);
				rowInfoMap.put("currencyobj", del_currencyObj);
				rowExpMap.put(rowExpKey, rowInfoMap);
			}
		}

		return rowExpMap;
	}

	/**
	 * 按价格维度汇总费用项目分录
	 * 
	 * @param rowExpEntrys
	 *            费用项目分录 实体集合
	 * @param priceTypeId
	 *            价格类型ID
	 * @param currencyId
	 *            币种ID
	 * @return Map<String, Map<String, Object>> 按价格维度汇总后的费用项目分录
	 */
	public static Map<String, Map<String, Object>> rowExpsSumByDimension(final DynamicObjectCollection rowExpEntrys,
			final Long priceTypeId, final Long currencyId) {
		// Sums only the rows whose price type and currency equal the given ids, so the map holds
		// at most one entry, or none when nothing matches. No delete marker is added.
		Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);

		for (int i = 0; i < rowExpEntrys.size(); i++) {
			DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
			if (r_priceTypeObj == null)
				continue;
			String r_priceType = r_priceTypeObj.getPkValue().toString();

			DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
			String r_currency = "0";
			// Rows without a currency are read as currency "0", so passing currencyId 0 selects
			// them.
			if (r_currencyObj != null)
				r_currency = r_currencyObj.getPkValue().toString();

			String rowExpMapKey = r_priceType + "&" + r_currency;

			if (priceTypeId.equals(Long.valueOf(r_priceType)) && currencyId.equals(Long.valueOf(r_currency))) {
				// 第一次读 将该分录存入到map中
				if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey))) {
					Map<String, Object> rowInfoMap = new HashMap<String, Object>(8);
					rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
					rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
					rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
					rowInfoMap.put("pricetypeobj", r_priceTypeObj);
					rowInfoMap.put("currencyobj", r_currencyObj);
					rowExpMap.put(rowExpMapKey, rowInfoMap);
				} else {
					// Same merge rule as rowExpsSumByAll: prices add with no calcbase and collapse
					// to zero on a mismatch otherwise, while caltypeval and amount always add.
					BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
					BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
					DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
					String calcBase = calType == null ? "" : calType.getString("calcbase");
					if (StringUtils.isEmpty(calcBase)) {
						rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
					} else {
						if (priceValInMap.compareTo(priceVal_row) != 0) {
							rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
						}
					}

					BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
					BigDecimal r_calTypeVal = calTypeVal_sum
							.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
					rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

					BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
					BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
					rowExpMap.get(rowExpMapKey).put("amount", r_amount);

					rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);
					rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);

				}
			}
		}

		return rowExpMap;
	}

	/**
	 * 根据实体类和实体标识,获取对应对象
	 * 
	 * @param dataType
	 *            实体类
	 * @param dataIds
	 *            实体标识集合
	 * @return Map<Object, DynamicObject> 标识和实体对应关系
	 */
	public static Map<Object, DynamicObject> getDataObj(final DynamicObjectType dataType, final Set<Long> dataIds) {
		// Null for a null or empty id set, and otherwise a map from primary key to object read
		// through the platform cache; strToDynamicObjectColl skips entities whose map is null.
		if (dataIds != null && dataIds.size() > 0) {
			Map<Object, DynamicObject> dataObjs = BusinessDataServiceHelper.loadFromCache(dataType,
					new QFilter[] { new QFilter("id", "in", dataIds) });
			return dataObjs;
		}
		return null;
	}

	/**
	 * 获取模型单据价格、费用字段对应来源字段的映射 Map：key:模型字段， value:来源字段。
	 * 
	 * @param sourceEntity
	 *            来源单据实体
	 * @return Map<String, String> 模型字段和来源字段映射关系
	 */
	public static Map<String, String> getFieldMap(final String sourceEntity) {
		// Finds the mapping config between this source entity and the price model entity; null
		// when none is found, and every mapping helper below relies on that null.
		DynamicObject fldMapObj = FieldMapHelper.getFieldMapObj(sourceEntity, "msbd_pricetax_expenses");
		if (CommonUtils.isNull(fldMapObj)) {
			return null;
		}
		// The map goes from model field to source field; the "billentry" key holds the source
		// bill's entry name, used to tell entry fields apart.
		return FieldMapHelper.getFieldMapByObj(fldMapObj, "target");
	}

	/**
	 * 获取单据上字段
	 * 
	 * @param sourceEntity
	 *            来源单据实体
	 * @param modelField
	 *            模型字段
	 * @return 模型字段对应的来源字段
	 */
	public static String getOriginalBillField(final String sourceEntity, final String modelField) {
		// The mapping is read again on each call; the value keeps any "entry." prefix, unlike
		// getBillFieldByMap.
		Map<String, String> fieldMap = getFieldMap(sourceEntity);

		if (fieldMap != null) {
			return fieldMap.get(modelField);
		}

		return null;
	}

	/**
	 * 获取单据上对应字段串
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @return 获取单据上字段串
	 */
	public static String getSelectProps(String srcEntity) {
		// Returns "" for a null entity but null when no mapping exists, so callers meet two
		// different empty results.
		if (CommonUtils.isNull(srcEntity)) {
			return "";
		}
		Map<String, String> fldMap = getFieldMap(srcEntity);

		if (CommonUtils.isNull(fldMap)) {
			return null;
		}

		// Builds "id" plus each mapped source field except the entry itself. An entry field
		// "billentry.qty" is re-prefixed with the entry name, and the entry's id follows the first
		// entry field once. Example: with billentry mapped to "billentry", qty to "billentry.qty"
		// and bizorg to "org", the result holds id, billentry.qty, billentry.id and org, in the
		// map's iteration order.
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		boolean isExistEntryId = false;

		if (fldMap == null) {
			return "";
		}
		for (Entry<String, String> fld : fldMap.entrySet()) {
			// 排除分录
			if (!(fld.getKey().equals("billentry"))) {
				selectPropsBuilder.append(',');
				// 属于分录字段
				if (fld.getValue().toString().contains(fldMap.get("billentry") + ".")) {
					String selProp = fldMap.get("billentry") + "." + ExpenseBillHelper.getSplitStrs(fld.getValue().toString());
					selectPropsBuilder.append(selProp);
					if (isExistEntryId == false) {
						selectPropsBuilder.append(',');
						selectPropsBuilder.append(fldMap.get("billentry"));
						selectPropsBuilder.append('.');
						selectPropsBuilder.append("id");
						isExistEntryId = true;
					}
				}
				// 不属于分录字段
				else {
					selectPropsBuilder.append(fld.getValue());
				}
			}
		}

		return selectPropsBuilder.toString();
	}

	/**
	 * 获取单据上对应字段串
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @param fldMap
	 *            字段映射
	 * @return 获取单据上字段串
	 */
	public static String getSelectPropsForDS(String srcEntity, Map<String, String> fldMap) {
		// An empty or missing mapping gives "" here, not null as in getSelectProps.
		if (CommonUtils.isNull(srcEntity) || fldMap == null || fldMap.size() == 0) {
			return "";
		}

		StringBuilder selectPropsBuilder = new StringBuilder("id");
		boolean isExistEntryId = false;

		if (fldMap == null) {
			return "";
		}
		for (Entry<String, String> fld : fldMap.entrySet()) {
			// 排除分录
			if (!(fld.getKey().equals("billentry"))) {
				selectPropsBuilder.append(',');
				// 属于分录字段
				if (fld.getValue().toString().contains(fldMap.get("billentry") + ".")) {
					String selProp = fldMap.get("billentry") + "." + ExpenseBillHelper.getSplitStrs(fld.getValue().toString());
					selectPropsBuilder.append(selProp);
					// Each entry field gets an alias of its bare name, for example "billentry.qty
					// as qty", so the result columns carry the field name without the entry
					// prefix; the entry id column gets no alias.
					selectPropsBuilder.append(" as ");
					selectPropsBuilder.append(ExpenseBillHelper.getSplitStrs(fld.getValue().toString()));
					if (isExistEntryId == false) {
						selectPropsBuilder.append(',');
						selectPropsBuilder.append(fldMap.get("billentry"));
						selectPropsBuilder.append('.');
						selectPropsBuilder.append("id");
						isExistEntryId = true;
					}
				}
				// 不属于分录字段
				else {
					selectPropsBuilder.append(fld.getValue());
				}
			}
		}

		return selectPropsBuilder.toString();
	}

	/**
	 * 获取单据上对应字段串
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @return 获取单据上字段串
	 */
	public static List<String> getShowProps(String srcEntity) {
		// Same field list as getSelectProps but as separate strings, with null returned for a null
		// entity or a missing mapping.
		if (CommonUtils.isNull(srcEntity)) {
			return null;
		}
		Map<String, String> fldMap = getFieldMap(srcEntity);

		if (fldMap == null) {
			return null;
		}

		List<String> showProps = new ArrayList<String>(8);
		boolean isExistEntryId = false;

		for (Entry<String, String> fld : fldMap.entrySet()) {
			// 排除分录
			if (!(fld.getKey().equals("billentry"))) {
				// 属于分录字段
				if (fld.getValue().toString().contains(fldMap.get("billentry") + ".")) {
					String selProp = fldMap.get("billentry") + "." + ExpenseBillHelper.getSplitStrs(fld.getValue().toString());
					showProps.add(selProp);
					if (isExistEntryId == false) {
						// Added once, right after the first entry field in iteration order.
						showProps.add(fldMap.get("billentry") + ".id");
						isExistEntryId = true;
					}
				}
				// 不属于分录字段
				else {
					showProps.add(fld.getValue().toString());
				}
			}
		}

		return showProps;
	}

	/**
	 * 获取单据上字段
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @param modelField
	 *            模型字段
	 * @param fldMap
	 *            通用映射信息
	 * @return 单据字段
	 */
	public static String getBillFieldByMap(String srcEntity, String modelField, Map<String, String> fldMap) {
		// Starts as "" so a missing mapping yields an empty string; a model field absent from the
		// mapping yields null instead.
		String rsltField = "";

		if (fldMap == null) {
			// The mapping is loaded only when the caller passes none, so callers that reuse one
			// map avoid repeated lookups.
			fldMap = ExpenseBillHelper.getFieldMap(srcEntity);
		}

		if (fldMap == null) {
			return rsltField;
		}

		rsltField = fldMap.get(modelField);

		// 是分录字段，则去掉前缀
		if (!("billentry".equals(modelField))) {
			if (!CommonUtils.isNull(rsltField)) {
				if (rsltField.contains(fldMap.get("billentry") + ".")) {
					rsltField = ExpenseBillHelper.getSplitStrs(rsltField);
				}
			}
		}

		return rsltField;
	}

	/**
	 * 检查单据字段是否都配置了对应模型，返回错误信息
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @param modelFields
	 *            模型字段集合
	 * @param fldMap
	 *            字段映射
	 * @return 错误信息
	 */
	public static String checkExist(String srcEntity, Set<String> modelFields, Map<String, String> fldMap) {
		// The entity's display name is used in messages when metadata gives one; otherwise the raw
		// entity key is shown.
		String srcEntityName = getEntityAlias(srcEntity);
		String srcEntityStr = srcEntity;
		if (!StringUtils.isEmpty(srcEntityName))
			srcEntityStr = srcEntityName;
		if (fldMap == null) {
			fldMap = ExpenseBillHelper.getFieldMap(srcEntity);
			if (fldMap == null) {
				// Returned when no single valid mapping exists; the model fields are then not
				// checked at all.
				return ResManager.loadKDString(
						"“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
						"ExpenseBillHelper_0", "mpscmm-msbd-expense", srcEntityStr);
			}
		}
		StringBuilder msgStr = new StringBuilder();

		boolean isExist = true;
		// Collects the display name (or key) of every model field without a mapping, joined by
		// commas, so two missing fields appear as two names separated by one comma.
		for (String modelFld : modelFields) {
			if (CommonUtils.isNull(fldMap.get(modelFld))) {
				String modelFldPropName = getPropertyAlias(modelFld);
				String modelFldPropStr = modelFld;
				if (!StringUtils.isEmpty(modelFldPropName))
					modelFldPropStr = modelFldPropName;
				if (StringUtils.isEmpty(msgStr.toString())) {
					msgStr.append(modelFldPropStr);
				} else {
					msgStr.append(',');
					msgStr.append(modelFldPropStr);
				}
				isExist = false;
			}
		}
		// Null means every requested model field is mapped; any other result is the message to
		// show.
		if (isExist) {
			return null;
		}
		String msg = ResManager.loadKDString(
				"“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。",
				"ExpenseBillHelper_1", "mpscmm-msbd-expense", srcEntityStr, msgStr);
		return msg;
	}

	/**
	 * 检查来源单据实体字段在字段映射配置是否存在
	 * 
	 * @param srcEntity
	 *            来源单据实体
	 * @param modelField
	 *            模型字段
	 * @return 检查来源单据实体字段在字段映射配置是否存在
	 */
	public static Map<String, String> checkExistByFld(String srcEntity, String modelField) {
		// The result holds "msg" on failure or "bizfield" on success, never both, so callers test
		// which key is present.
		Map<String, String> checkExistMap = new HashMap<String, String>(8);

		String srcEntityStr = srcEntity;
		String srcEntityName = getEntityAlias(srcEntity);
		if (!StringUtils.isEmpty(srcEntityName)) {
			srcEntityStr = srcEntityName;
		}

		Map<String, String> fldMap = getFieldMap(srcEntity);
		if (fldMap == null) {
			String msg = ResManager.loadKDString(
					"“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
					"ExpenseBillHelper_0", "mpscmm-msbd-expense", srcEntityStr);
			checkExistMap.put("msg", msg);
		} else {
			String bizField = fldMap.get(modelField);
			if (StringUtils.isEmpty(bizField)) {
				String modelFieldStr = modelField;
				String modelFieldName = getPropertyAlias(modelField);
				if (!StringUtils.isEmpty(modelFieldName)) {
					modelFieldStr = modelFieldName;
				}
				String msg = ResManager.loadKDString(
						"“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。",
						"ExpenseBillHelper_1", "mpscmm-msbd-expense", srcEntityStr,
						modelFieldStr);
				checkExistMap.put("msg", msg);
			} else {
				// Here billentry is compared ignoring case, while getBillFieldByMap compares it
				// exactly.
				if (!(modelField.equalsIgnoreCase("billentry"))) {
					if (!CommonUtils.isNull(bizField)) {
						if (bizField.contains(fldMap.get("billentry") + ".")) {
							bizField = ExpenseBillHelper.getSplitStrs(bizField);
						}
					}
				}
				checkExistMap.put("bizfield", bizField);
			}
		}

		return checkExistMap;
	}

	/**
	 * 费用自动计算
	 * 
	 * @param rowExpEntry
	 *            费用信息
	 */
	public static void expsCalculate(DynamicObject rowExpEntry) {

		// Null price or calculation-base values count as zero.
		BigDecimal r_priceVal = rowExpEntry.getBigDecimal("r_priceval") == null ? BigDecimalUtil.ZERO
				: rowExpEntry.getBigDecimal("r_priceval");
		BigDecimal r_caltypeval = rowExpEntry.getBigDecimal("r_caltypeval") == null ? BigDecimalUtil.ZERO
				: rowExpEntry.getBigDecimal("r_caltypeval");
		DynamicObject currencyObj = rowExpEntry.getDynamicObject("r_currency");
		// The row's currency must be set before this runs, since its amount precision is read
		// before the calculation type is checked.
		int amtprecision = currencyObj.getInt("amtprecision");

		DynamicObject r_calType = rowExpEntry.getDynamicObject("r_caltype");
		// Without a calculation type r_amount is left as it was.
		if (r_calType == null)
			return;
		String calcbase = r_calType.getString("calcbase");
		if ("amountandtax".equals(calcbase)) {
			// Percentage basis: price 12.5 with base 200 gives 12.5 × 200 / 100 = 25, stored as
			// 25.00 for an amount precision of 2. Division by 100 always ends in a finite decimal,
			// so the unscaled divide cannot throw.
			BigDecimal r_amount = r_priceVal.multiply(r_caltypeval).divide(new BigDecimal(100));
			rowExpEntry.set("r_amount", r_amount.setScale(amtprecision, RoundingMode.HALF_UP));
		} else if (StringUtils.isEmpty(calcbase)) {
			// With no calculation base the price itself is the amount, rounded half-up to the
			// currency's amount precision.
			rowExpEntry.set("r_amount", r_priceVal.setScale(amtprecision, RoundingMode.HALF_UP));
		} else {
			// Any other calculation base multiplies price by base value, for example price 3 and
			// quantity 4 give 12.
			BigDecimal r_amount = r_priceVal.multiply(r_caltypeval);
			rowExpEntry.set("r_amount", r_amount.setScale(amtprecision, RoundingMode.HALF_UP));
		}
	}

	/**
	 * 计算目标单位基本数量
	 * 
	 * @param materialId
	 *            物料ID
	 * @param srcUnit
	 *            来源单位
	 * @param srcQty
	 *            来源数量
	 * @param desUnit
	 *            目标基本单位
	 * @return BigDecimal
	 */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		// Zero is returned for any null argument, a zero quantity, a missing conversion or a zero
		// denominator.
		BigDecimal desQty = ZERO;

		if (materialId != null && srcUnit != null && desUnit != null && srcQty != null
				&& srcQty.compareTo(ZERO) != 0) {
			// 来源单位和目标基本单位相等
			if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
				// Same unit needs no conversion, so the source quantity is returned as given.
				desQty = srcQty;
			}
			// 来源单位和目标基本单位不相等，则获取换算率
			else {
				// Unit primary keys are cast to Long, so both units must have Long pks.
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId,
						(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
				if (muConv != null) {
					int numberator = muConv.getInt(CONV_NUMERATOR);
					int denominator = muConv.getInt(CONV_DENOMINATOR);
					// Example: quantity 3 with numerator 1 and denominator 12 gives 36 at scale
					// 10, rounded by the target unit's precision mode.
					if (denominator != 0) {
						// 目标数量 = 来源数量 * 换算率分母 / 换算率分子
						desQty = srcQty.multiply(new BigDecimal(denominator))
								.divide(new BigDecimal(numberator), 10, getPrecisionType(desUnit));
					}
				}
			}
		}
		return desQty;
	}

	/**
	 * 获取单位精度
	 * 
	 * @param unit
	 *            单位
	 * @return int
	 */
	public static int getPrecisionByUnit(DynamicObject unit) {
		// Falls back to 10 decimal places when no unit is given.
		int precision = 10;
		if (unit != null) {
			precision = unit.getInt(UNIT_PRECISION);
		}
		return precision;
	}

	/**
	 * 获取单位精度类型
	 * 
	 * @param unit
	 *            单位
	 * @return int
	 */
	public static int getPrecisionType(DynamicObject unit) {
		// Returns the old integer rounding constants of BigDecimal, suited to the divide(value,
		// scale, int) overload used in getDesQtyConv; an empty or unknown code keeps half-up.
		int precisionType = BigDecimal.ROUND_HALF_UP;
		if (unit != null && !StringUtils.isEmpty(unit.getString(UNIT_PRECISIONTYPE))) {
			String precisionAccount = unit.getString(UNIT_PRECISIONTYPE);
			switch (precisionAccount) {
				// 四舍五入
				case "1":
					precisionType = BigDecimal.ROUND_HALF_UP;
					break;
				// 向下取值
				case "2":
					precisionType = BigDecimal.ROUND_DOWN;
					break;
				// 向上取值
				case "3":
					precisionType = BigDecimal.ROUND_UP;
					break;
				default:
					break;
			}
		}
		return precisionType;
	}

	/**
	 * 获取价格小数位精度
	 * 
	 * @param calType
	 *            计算基础
	 * @param currency
	 *            币种
	 * @return int
	 */
	public static int getPriceValPrecision(DynamicObject calType, DynamicObject currency) {
		// Stays 10 when calType is null, or when the currency or its chosen precision is missing;
		// the two branches below exclude each other, so at most one applies.
		int precision = 10;
		// 计算基础不为空，取币种的，价格精度
		if (!CommonUtils.isNull(calType) && !CommonUtils.isNull(calType.getString("calcbase")) && !calType
				.getString("calcbase").trim().equalsIgnoreCase("")) {
			if (!CommonUtils.isNull(currency) && !CommonUtils.isNull(currency.getInt("priceprecision"))) {
				precision = currency.getInt("priceprecision");
			}
		}

		// 计算基础为空，取币种的，金额精度
		if (!CommonUtils.isNull(calType) && (CommonUtils.isNull(calType.getString("calcbase")) || calType
				.getString("calcbase").trim().equalsIgnoreCase(""))) {
			if (!CommonUtils.isNull(currency) && !CommonUtils.isNull(currency.getInt("amtprecision"))) {
				precision = currency.getInt("amtprecision");
			}
		}

		return precision;
	}

	/**
	 * 获取费用分录计算基础值的精度
	 * 
	 * @param unit
	 *            计价单位
	 * @param currency
	 *            币种
	 * @return int
	 */
	public static int getRowCalTypeValPrecision(DynamicObject unit, DynamicObject currency) {
		// The unit's precision wins whenever a unit is given; the currency's amount precision
		// applies only without a unit, and 10 when neither is available.
		int precision = 10;
		// 计价单位不为空，取单位的精度
		if (!CommonUtils.isNull(unit) && !CommonUtils.isNull(unit.getInt(UNIT_PRECISION))) {
			precision = unit.getInt(UNIT_PRECISION);
		}

		// 计价单位为空，取币种的金额精度
		if (CommonUtils.isNull(unit) && !CommonUtils.isNull(currency) && !CommonUtils.isNull(currency.getInt("amtprecision"))) {
			precision = currency.getInt("amtprecision");
		}

		return precision;
	}

	/**
	 * 删除字符串中的前缀
	 * 
	 * @param flds
	 *            字段集
	 * @return 字段名
	 */
	public static String getSplitStrs(String flds) {
		// Returns the segment after the first dot: "billentry.qty" gives "qty" and "a.b.c" gives
		// "b"; a string without a dot throws ArrayIndexOutOfBoundsException.
		String[] strs = flds.split("\\.");
		return strs[1];
	}

	/**
	 * 将 DynamicObjectCollection 转成Json字符串
	 * 
	 * @param rowsToStr
	 *            DynamicObjectCollection
	 * @param etryType
	 *            EntryType
	 * @return String
	 */
	public static String DOToStr(DynamicObjectCollection rowsToStr, EntryType etryType) {
		// Each row becomes a map holding seq and id plus every field of the entry type: basedata
		// fields are stored as their primary key text, other fields as toString text, and null
		// fields are left out.
		Map<String, IDataEntityProperty> rowExpFieldMap = etryType.getFields();
		List<Map<String, Object>> priceExpsLst = new ArrayList<Map<String, Object>>(
				rowsToStr.size());
		for (int j = 0; j < rowsToStr.size(); j++) {
			Map<String, Object> rowExpMap = new HashMap<>(8);
			// 默认添加行号以及id
			rowExpMap.put("seq", rowsToStr.get(j).get("seq"));
			rowExpMap.put("id", rowsToStr.get(j).get("id"));

			for (Map.Entry<String, IDataEntityProperty> entry : rowExpFieldMap.entrySet()) {
				// 将基础资料的对象类型转换成ID
				if (rowExpFieldMap.get(entry.getKey()) instanceof BasedataProp) {
					DynamicObject baseDataDO = (DynamicObject) rowsToStr.get(j)
							.get(entry.getKey().toString());
					if (baseDataDO != null && baseDataDO.getPkValue() != null)
						rowExpMap.put(entry.getKey().toString(), baseDataDO.getPkValue().toString());
				} else {
					if (rowsToStr.get(j).get(entry.getKey().toString()) != null)
						rowExpMap.put(entry.getKey().toString(),
								rowsToStr.get(j).get(entry.getKey().toString()).toString());
				}
			}
			priceExpsLst.add(rowExpMap);
		}
		if (!(CommonUtils.isNull(priceExpsLst))) {
			long noewTime = System.currentTimeMillis(); // 第一个获取的时间
			// The whole list becomes one JSON array; strToDynamicObjectColl reads this shape back.
			String rowtoStr = SerializationUtils.toJsonString(priceExpsLst);
			long ftime = System.currentTimeMillis(); // 第二个获取的时间
			return rowtoStr;
		}
		return null;
	}

	/**
	 * 将 JsonStr 转成DynamicObjectCollection
	 * 
	 * @param JsonStr
	 *            Json字符串
	 * @param rowExpEntrys
	 *            DynamicObjectCollection
	 * @param rowExpEtryType
	 *            实体类
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection strToDynamicObjectColl(final String JsonStr, DynamicObjectCollection rowExpEntrys,
			final EntryType rowExpEtryType) {

		// Returns the given collection unchanged for a null or empty string.
		Map<String, IDataEntityProperty> rowExpFieldMap = rowExpEtryType.getFields();
		if (StringUtils.isEmpty(JsonStr)) {
			return rowExpEntrys;
		}

		long noewTime = System.currentTimeMillis(); // 第一个获取的时间
		List<Map<String, Object>> strsLst = SerializationUtils.fromJsonString(JsonStr, List.class);
		long submitTime = System.currentTimeMillis(); // 第二个获取的时间

		if (!(CommonUtils.isNull(strsLst)) && strsLst.size() > 0) {
			// First pass: collect, per basedata entity, every referenced id and its object type,
			// so each entity is loaded once below instead of once per row.
			Map<String, Map<Object, DynamicObject>> dataObjMaps = new HashMap<>(8); // 存放基础资料实体对象
			Map<String, Set<Long>> dataInfos = new HashMap<>(8); // 记录所有要查询的基础资料和id
			Map<String, DynamicObjectType> objectTypeMap = new HashMap<String, DynamicObjectType>(8); // 根据实体标识，存放对应对象类型值

			for (int i = 0; i < strsLst.size(); i++) {
				Map<String, Object> rowExpMap = strsLst.get(i);
				if (rowExpMap != null) {
					for (Map.Entry<String, IDataEntityProperty> entry : rowExpFieldMap.entrySet()) {
						if ((!(CommonUtils.isNull(entry.getKey()))) && (!(CommonUtils.isNull(rowExpMap.get(entry.getKey()))))) {
							if (entry.getValue() instanceof BasedataProp) {
								String entityName = ((BasedataProp) entry.getValue()).getBaseEntityId();
								if (objectTypeMap.get(entityName) == null) {
									DynamicObjectType objType = (DynamicObjectType) ((BasedataProp) entry
											.getValue()).getComplexType();
									objectTypeMap.put(entityName, objType);
								}
								if (dataInfos.get(entityName) == null) {
									Set<Long> idSet = new HashSet<Long>(8);
									// Stored ids are parsed with Long.valueOf, so every basedata
									// value in the JSON must be numeric text.
									idSet.add(Long.valueOf(rowExpMap.get(entry.getKey()).toString()));
									dataInfos.put(entityName, idSet);
								} else {
									dataInfos.get(entityName)
											.add(Long.valueOf(rowExpMap.get(entry.getKey()).toString()));
								}
							}
						}
					}
				}
			}

			long getobjtime = System.currentTimeMillis(); // 读取基础资料开始时间
			if (dataInfos != null && dataInfos.size() > 0) {
				for (Map.Entry<String, Set<Long>> info : dataInfos.entrySet()) {
					String entity = info.getKey().toString();
					Set<Long> ids = info.getValue();
					DynamicObjectType type = objectTypeMap.get(entity);
					// One cached load per basedata entity; the type kept for the entity is the one
					// met first.
					dataObjMaps.put(entity, getDataObj(type, ids));
				}
			}
			long lasttime = System.currentTimeMillis(); // 读取基础资料结束时间

			for (int i = 0; i < strsLst.size(); i++) {
				Map<String, Object> rowExpMap = strsLst.get(i);
				if (rowExpMap != null) {
					DynamicObject rowExpObj;
					if (CommonUtils.isNull(rowExpEntrys)) {
						rowExpObj = new DynamicObject(rowExpEtryType);
					} else {
						// Second pass builds one row per JSON map, appended through addNew so it
						// belongs to the collection's entry type.
						rowExpObj = rowExpEntrys.addNew();
					}

					for (Map.Entry<String, IDataEntityProperty> entry : rowExpFieldMap.entrySet()) {
						if ((!(CommonUtils.isNull(entry.getKey())))
								&& (!(CommonUtils.isNull(rowExpMap.get(entry.getKey()))))) {
							if (entry.getValue() instanceof BasedataProp) {
								String entityName = ((BasedataProp) entry.getValue()).getBaseEntityId();
								Map<Object, DynamicObject> objs = dataObjMaps.get(entityName);
								if (objs == null) {
									continue;
								}
								// Lookup uses a Long key, so an id missing from the loaded map
								// sets the field to null rather than failing.
								Long obj = Long.valueOf(rowExpMap.get(entry.getKey().toString()).toString());
								rowExpObj.set(entry.getKey().toString(), objs.get(obj));
							} else {
								// Plain fields take the JSON value as parsed; DOToStr wrote them
								// as text.
								rowExpObj.set(entry.getKey().toString(), rowExpMap.get(entry.getKey()));
							}
						}
					}
					// seq and id are set after the field loop so the saved row number and primary
					// key end up on the row.
					rowExpObj.set("seq", rowExpMap.get("seq"));
					rowExpObj.set("id", rowExpMap.get("id"));
					if (CommonUtils.isNull(rowExpEntrys))
						rowExpEntrys.add(rowExpObj);
				}
			}
		}

		return rowExpEntrys;
	}

	/**
	 * 获取实体属性
	 * 
	 * @param propertyName
	 *            元数据名称
	 * @return 元数据别名
	 */
	public static String getPropertyAlias(String propertyName) {
		// Searches only the top-level properties of the price model entity, skipping entry
		// properties, and returns the first match's display name in the current locale; null when
		// no name matches.
		MainEntityType priceModelEntityDataType = MetadataServiceHelper.getDataEntityType("msbd_pricetax_expenses");
		DataEntityPropertyCollection propertyColl = priceModelEntityDataType.getProperties();
		Iterator<IDataEntityProperty> it = propertyColl.iterator();
		while (it.hasNext()) {
			IDataEntityProperty dataEntityProp = it.next();
			if (dataEntityProp instanceof EntryProp)
				continue;
			if (dataEntityProp.getName().equals(propertyName)) {
				return dataEntityProp.getDisplayName().getLocaleValue();
			}
		}
		return null;

	}

	/**
	 * 获取单据
	 * 
	 * @param entityKey
	 *            单据标识
	 * @return 单据名称
	 */
	public static String getEntityAlias(String entityKey) {
		// Null when metadata gives no type for the key, in which case callers fall back to the key
		// itself.
		MainEntityType priceModelEntityDataType = MetadataServiceHelper.getDataEntityType(entityKey);
		if (priceModelEntityDataType != null) {
			return priceModelEntityDataType.getDisplayName().getLocaleValue();
		}
		return null;

	}

	/**
	 * 获取通用映射所需字段集
	 * 
	 * @return 字段集
	 */
	public static Set<String> getModelExpsFlds() {
		// 必录字段
		Set<String> needChkFlds = new HashSet<String>(16);
		needChkFlds.add("bizorg");
		needChkFlds.add("currency");
		needChkFlds.add("bizbillno");
		needChkFlds.add("billstatus");
		needChkFlds.add("billentry");
		needChkFlds.add("material");
		needChkFlds.add("qty");
		needChkFlds.add("unit");
		needChkFlds.add("amountandtax");
		needChkFlds.add("settleorg");
		return needChkFlds;
	}

}
