/*
 * Creates, recalculates and re-statuses expense bills (entity msbd_expensebill) that belong to
 * business bills, and returns a result map keyed by business bill id. updateExpense loads the
 * bills and splits them by the state of any existing expense bill. Bills without one go to
 * expenseCarry, which copies row expenses from the upstream bills' expense bills onto the
 * downstream entries and saves new bills. The rest go to expenseReCalculate, which refreshes the
 * stored rows from the current bill entries. An ExpenseCtx carries the field mapping and the
 * shared result map through every step, and messages for one bill build up by string
 * concatenation.
 */
package kd.mpscmm.msbd.expense.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseExtHelper;
import kd.mpscmm.msbd.expense.business.pojo.UpDownBizRelation;

/**
 * Holds only static methods. State travels through the ExpenseCtx argument and through maps that
 * callers create and the helpers fill in place. The order of calls inside expenseCarry therefore
 * matters: relations are built first, then pruned by getRowExpsColl, then read by
 * processRowExpsColl and buildExpsBill.
 */
public class ExpenseService {
    /**
     * Used only by updateExpense, to log its start, its end and the elapsed milliseconds.
     */
    private static final Log logger = LogFactory.getLog(ExpenseService.class);

    /**
     * Returns null when no ids are given, or when the call is not flagged as a button call and the
     * application parameter is off. Otherwise it returns the shared result map, whose entries hold
     * success, billentity, message, expensebillid and bizbillno. When mapParam is given it must
     * hold a Boolean under isexpsbtn, because that value is cast and unboxed.
     */
    public static Map<Long, Map<String, Object>> updateExpense(String bizBillEntity, Set<Long> bizBillIds, Map<String, Object> mapParam) {
        // Null and empty input both end here with null rather than an empty map, so callers must
        // test for null before reading results.
        if (CommonUtils.isNull(bizBillIds) || bizBillIds.size() == 0) {
            return null;
        }
        long beginupdexpstime = System.currentTimeMillis();
        logger.info("updateExpense----Begin: " + new Date(beginupdexpstime));
        boolean isexpsbtn = false;
        if (mapParam != null) {
            isexpsbtn = ((Boolean) mapParam.get("isexpsbtn")).booleanValue();
        }
        // A call with isexpsbtn set skips the EXPENSE001 parameter lookup. Any other call stops
        // with null when that parameter is missing or not enabled.
        if (!isexpsbtn) {
            boolean expsScmParam = getExpenseScmParam();
            if (!expsScmParam) {
                return null;
            }
        }
        // One context per call. Every later step fills its result map, which is returned as is.
        // Its field map is read wherever a price-model field has to be turned into a business bill
        // property.
        ExpenseCtx expsCtx = new ExpenseCtx();
        Map<Long, Map<String, Object>> expenseResult = new HashMap<>(8);
        expsCtx.setExpenseResult(expenseResult);
        // Maps price-model field keys such as billentry, billstatus, bizbillno and bizorg to the
        // property names of this business entity. All later reads of the business bill go through
        // this map.
        Map<String, String> priceModelMap = ExpenseBillHelper.getFieldMap(bizBillEntity);
        expsCtx.setBizBillFldMap(priceModelMap);
        // On failure, every requested id already has a failed entry in the result map, so
        // returning that map reports the reason for each bill.
        boolean hasModelMap = checkModelMap(expsCtx, bizBillEntity, bizBillIds, priceModelMap);
        if (!hasModelMap) {
            return expsCtx.getExpenseResult();
        }
        List<DynamicObject> bizBills = new ArrayList<>(2);
        // The extension helper may name extra properties for this entity. They are appended so
        // that they load along with the standard fields.
        String selProps = ExpenseBillHelper.getSelectProps(bizBillEntity);
        String extSelProps = ExpenseExtHelper.getExtBizPops(bizBillEntity, priceModelMap);
        if (!StringUtils.isEmpty(extSelProps)) {
            selProps = selProps + "," + extSelProps;
        }
        // Loads only the selected properties of the requested bills. Ids that do not exist are
        // simply not returned.
        DynamicObject[] bizBillObjs = BusinessDataServiceHelper.load(bizBillEntity, selProps, new QFilter[]{new QFilter("id", "in", bizBillIds)});
        // A single unsaved bill gets a please-save message. With two or more ids, the missing ones
        // are just absent from bizBills and get no entry from this check.
        if (bizBillIds.size() == 1 && bizBillObjs.length == 0) {
            String msg = ResManager.loadKDString("请保存单据。", "ExpenseService_13", "mpscmm-msbd-expense", new Object[0]);
            // Merges into any entry that checkModelMap wrote, appending the message instead of
            // replacing it.
            for (Long bizId : bizBillIds) {
                if (expenseResult.get(bizId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(8);
                    rsltMap.put("success", Boolean.FALSE);
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("message", msg);
                    expenseResult.put(bizId, rsltMap);
                } else {
                    expenseResult.get(bizId).put("success", Boolean.FALSE);
                    expenseResult.get(bizId).put("billentity", bizBillEntity);
                    if (expenseResult.get(bizId).get("message") != null) {
                        expenseResult.get(bizId).put("message", expenseResult.get(bizId).get("message").toString() + msg);
                    } else {
                        expenseResult.get(bizId).put("message", msg);
                    }
                }
            }
            return expsCtx.getExpenseResult();
        }
        // Copied into a list because the grouping and carry steps take a List.
        for (DynamicObject bizBill : bizBillObjs) {
            bizBills.add(bizBill);
        }
        // Existing expense bills, keyed by business bill id. The map is null only for empty ids,
        // which were rejected above. If two expense bills point at one business bill, the one
        // loaded last wins.
        Map<Long, DynamicObject> expenseMap = getExpenseBillByBizBillIds(bizBillIds);
        Set<Long> needGenerateIds = new HashSet<>(8);
        List<DynamicObject> needGenerateBills = new ArrayList<>(8);
        Set<Long> needReCalIds = new HashSet<>(8);
        List<DynamicObject> needReCalBills = new ArrayList<>(8);
        List<DynamicObject> needReCalExpenseBills = new ArrayList<>(8);
        Set<Long> needUpdStatusIds = new HashSet<>(8);
        List<DynamicObject> needUpdStatusExpenseBills = new ArrayList<>(8);
        // Sorts each loaded bill into one of three groups by comparing its status with its expense
        // bill's status; getGroups holds the cases. The lists are filled in place.
        getGroups(expsCtx, bizBillEntity, expenseMap, bizBillIds, bizBills, needGenerateIds, needGenerateBills, needReCalIds, needReCalBills, needReCalExpenseBills, needUpdStatusIds, needUpdStatusExpenseBills);
        // Bills without an expense bill get a new one, built from upstream expenses.
        if (needGenerateIds.size() > 0 && needGenerateBills.size() > 0) {
            generateExpense(expsCtx, bizBillEntity, needGenerateIds, needGenerateBills);
        }
        // Bills whose status change calls for it are recalculated from their current entries.
        if (needReCalIds.size() > 0 && needReCalBills.size() > 0) {
            reCalExpense(expsCtx, bizBillEntity, needReCalIds, needReCalBills, needReCalExpenseBills);
        }
        // Status-only updates are saved without recalculation. Ids whose expense bill was already
        // at C are in needUpdStatusIds but not in this list. They already have a successful entry
        // from getGroups, which the loop below refreshes whenever this save runs.
        if (needUpdStatusExpenseBills != null && needUpdStatusExpenseBills.size() > 0) {
            SaveServiceHelper.save(needUpdStatusExpenseBills.toArray(new DynamicObject[0]));
            for (Long bizId : needUpdStatusIds) {
                if (expenseResult.get(bizId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(8);
                    rsltMap.put("success", Boolean.TRUE);
                    rsltMap.put("billentity", bizBillEntity);
                    if (expenseMap != null && expenseMap.get(bizId) != null) {
                        rsltMap.put("expensebillid", expenseMap.get(bizId).get("id"));
                        rsltMap.put("bizbillno", expenseMap.get(bizId).get("bizbillno"));
                    }
                    expenseResult.put(bizId, rsltMap);
                } else {
                    expenseResult.get(bizId).put("success", Boolean.TRUE);
                    expenseResult.get(bizId).put("billentity", bizBillEntity);
                    if (expenseMap != null && expenseMap.get(bizId) != null) {
                        expenseResult.get(bizId).put("expensebillid", expenseMap.get(bizId).get("id"));
                        expenseResult.get(bizId).put("bizbillno", expenseMap.get(bizId).get("bizbillno"));
                    }
                }
            }
        }
        // The elapsed time covers loading, grouping, generation, recalculation and the status
        // save.
        long endupdexpstime = System.currentTimeMillis();
        logger.info("updateExpense----End: " + new Date(endupdexpstime));
        logger.info("updateExpense----UseTime: " + (endupdexpstime - beginupdexpstime) + " ms");
        return expsCtx.getExpenseResult();
    }

    /**
     * Deletes every expense bill whose bizbillid is among the given ids, by running the delete
     * operation rather than removing rows directly. The operation result is not inspected, and
     * nothing runs when no expense bill matches.
     */
    public static void deleteExpenseBill(Set<Long> bizBillIds) {
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load("msbd_expensebill", "id, bizbillid", new QFilter[]{new QFilter("bizbillid", "in", bizBillIds)});
        if (expenseBillColl != null && expenseBillColl.length > 0) {
            List<Long> expenseIds = new ArrayList<>(8);
            for (DynamicObject expense : expenseBillColl) {
                expenseIds.add(Long.valueOf(expense.getLong("id")));
            }
            OperationServiceHelper.executeOperate("delete", "msbd_expensebill", expenseIds.toArray(), null);
        }
    }

    /**
     * Reads the enable flag of the application-level parameter numbered EXPENSE001. A missing
     * parameter row counts as disabled.
     */
    public static boolean getExpenseScmParam() {
        QFilter qFilter = new QFilter("number", "=", "EXPENSE001");
        DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable", qFilter.toArray());
        if (scmParam == null) {
            return false;
        }
        return scmParam.getBoolean("enable");
    }

    /**
     * Validates an entity's field map and, on failure, marks every id in bizBillIds as failed. The
     * first check rejects a null or empty map. The second asks ExpenseBillHelper.checkExist
     * whether the fields from getModelExpsFlds are mapped, and any non-empty message counts as
     * failure. Returns true only when both checks pass. processRowExpsColl also calls it for an
     * upstream entity with downstream bill ids, so failures land on the bills that would receive
     * the copied expenses.
     */
    private static boolean checkModelMap(ExpenseCtx expsCtx, String bizBillEntity, Set<Long> bizBillIds, Map<String, String> priceModelMap) {
        if (priceModelMap == null || priceModelMap.size() == 0) {
            // The message uses the entity's display alias when there is one, and falls back to the
            // entity number.
            String billEntityName = ExpenseBillHelper.getEntityAlias(bizBillEntity);
            String billEntityStr = bizBillEntity;
            if (!StringUtils.isEmpty(billEntityName)) {
                billEntityStr = billEntityName;
            }
            String msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。", "ExpenseService_12", "mpscmm-msbd-expense", new Object[]{billEntityStr});
            for (Long bizBillId : bizBillIds) {
                if (expsCtx.getExpenseResult().get(bizBillId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(4);
                    rsltMap.put("success", Boolean.FALSE);
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("message", msg);
                    expsCtx.getExpenseResult().put(bizBillId, rsltMap);
                } else {
                    Map<String, Object> rsltMap = expsCtx.getExpenseResult().get(bizBillId);
                    rsltMap.put("success", Boolean.FALSE);
                    rsltMap.put("billentity", bizBillEntity);
                    // Appends, so that an earlier message for the same bill stays ahead of this
                    // one.
                    if (rsltMap.get("message") != null) {
                        rsltMap.put("message", rsltMap.get("message").toString() + msg);
                    } else {
                        rsltMap.put("message", msg);
                    }
                }
            }
            return false;
        }
        // The map exists, so each required price-model field must now have a property on this
        // entity.
        Set<String> needChkFldsCurrent = ExpenseBillHelper.getModelExpsFlds();
        String checkMsgCurrent = ExpenseBillHelper.checkExist(bizBillEntity, needChkFldsCurrent, priceModelMap);
        if (!CommonUtils.isNull(checkMsgCurrent)) {
            for (Long bizBillId : bizBillIds) {
                if (expsCtx.getExpenseResult().get(bizBillId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(4);
                    rsltMap.put("success", Boolean.FALSE);
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("message", checkMsgCurrent);
                    expsCtx.getExpenseResult().put(bizBillId, rsltMap);
                } else {
                    Map<String, Object> rsltMap = expsCtx.getExpenseResult().get(bizBillId);
                    rsltMap.put("success", Boolean.FALSE);
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("message", rsltMap.get("message") != null ? rsltMap.get("message").toString() + checkMsgCurrent : checkMsgCurrent);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Decides what happens to each loaded bill. With no expense bills at all, every requested id
     * and every loaded bill go to generation. Otherwise, for a bill with an expense bill: business
     * status A resets the expense bill to A and recalculates. Business B with expense A moves it
     * to B and recalculates. Any other status moves it to C and queues it for saving unless it is
     * already C. Business B with expense B or C matches no branch and only gets its result entry.
     * Bills without an expense bill are generated.
     */
    private static void getGroups(ExpenseCtx expsCtx, String bizBillEntity, Map<Long, DynamicObject> expenseMap, Set<Long> bizBillIds, List<DynamicObject> bizBills, Set<Long> needGenerateIds, List<DynamicObject> needGenerateBills, Set<Long> needReCalIds, List<DynamicObject> needReCalBills, List<DynamicObject> needReCalExpenseBills, Set<Long> needUpdStatusIds, List<DynamicObject> needUpdStatusExpenseBills) {
        Map<String, String> priceModelMap = expsCtx.getBizBillFldMap();
        // Here all of bizBillIds is added, including ids that did not load; the per-bill branch
        // below adds only loaded bills.
        if (expenseMap == null || expenseMap.size() == 0) {
            needGenerateIds.addAll(bizBillIds);
            needGenerateBills.addAll(bizBills);
            for (DynamicObject bizBill : bizBills) {
                Map<String, Object> rsltMap = new HashMap<>(4);
                rsltMap.put("success", Boolean.TRUE);
                rsltMap.put("billentity", bizBillEntity);
                // The bill number comes from the business bill here. Bills with an existing
                // expense bill report the number stored on that expense bill instead.
                rsltMap.put("bizbillno", bizBill.getString(priceModelMap.get("bizbillno")));
                expsCtx.getExpenseResult().put(Long.valueOf(bizBill.getLong("id")), rsltMap);
            }
            return;
        }
        for (DynamicObject bizBill : bizBills) {
            // The primary key is cast to Long, so the business entity must use a long id.
            Long bizBillId = (Long) bizBill.getPkValue();
            if (expenseMap.containsKey(bizBillId)) {
                String bizBillStatus = bizBill.getString(priceModelMap.get("billstatus"));
                String expsBillStatus = expenseMap.get(bizBillId).getString("billstatus");
                // Status A on the business bill always leads to recalculation, whatever the
                // expense bill's status, and pulls the expense bill back to A.
                if ("A".equals(bizBillStatus)) {
                    expenseMap.get(bizBillId).set("billstatus", "A");
                    needReCalIds.add(bizBillId);
                    needReCalBills.add(bizBill);
                    needReCalExpenseBills.add(expenseMap.get(bizBillId));
                } else if ("B".equals(bizBillStatus) && "A".equals(expsBillStatus)) {
                    // Reached only when the business bill is B and the expense bill is A; the
                    // expense bill follows to B and is recalculated.
                    expenseMap.get(bizBillId).set("billstatus", "B");
                    needReCalIds.add(bizBillId);
                    needReCalBills.add(bizBill);
                    needReCalExpenseBills.add(expenseMap.get(bizBillId));
                } else if (!"A".equals(bizBillStatus) && !"B".equals(bizBillStatus)) {
                    // Any status other than A or B, including an empty one, lands here. The id is
                    // recorded for the result loop even when no save is needed.
                    needUpdStatusIds.add(bizBillId);
                    // Saving is skipped when the expense bill is already C, so repeated calls for
                    // such a bill write nothing.
                    if (!"C".equals(expsBillStatus)) {
                        expenseMap.get(bizBillId).set("billstatus", "C");
                        needUpdStatusExpenseBills.add(expenseMap.get(bizBillId));
                    }
                }
                // Bills with an existing expense bill report that bill's id and stored bizbillno.
                // Success is set true even for bills that matched no branch.
                if (expsCtx.getExpenseResult().get(bizBillId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(4);
                    rsltMap.put("success", Boolean.TRUE);
                    rsltMap.put("expensebillid", expenseMap.get(bizBillId).get("id"));
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("bizbillno", expenseMap.get(bizBillId).get("bizbillno"));
                    expsCtx.getExpenseResult().put(bizBillId, rsltMap);
                } else {
                    expsCtx.getExpenseResult().get(bizBillId).put("success", Boolean.TRUE);
                    expsCtx.getExpenseResult().get(bizBillId).put("expensebillid", expenseMap.get(bizBillId).get("id"));
                    expsCtx.getExpenseResult().get(bizBillId).put("billentity", bizBillEntity);
                    expsCtx.getExpenseResult().get(bizBillId).put("bizbillno", expenseMap.get(bizBillId).get("bizbillno"));
                }
            } else {
                // This loaded bill has no expense bill yet, so it joins generation.
                needGenerateIds.add(bizBillId);
                needGenerateBills.add(bizBill);
                if (expsCtx.getExpenseResult().get(bizBillId) == null) {
                    Map<String, Object> rsltMap = new HashMap<>(4);
                    rsltMap.put("success", Boolean.TRUE);
                    rsltMap.put("billentity", bizBillEntity);
                    rsltMap.put("bizbillno", bizBill.getString(priceModelMap.get("bizbillno")));
                    expsCtx.getExpenseResult().put(bizBillId, rsltMap);
                } else {
                    expsCtx.getExpenseResult().get(bizBillId).put("success", Boolean.TRUE);
                    expsCtx.getExpenseResult().get(bizBillId).put("billentity", bizBillEntity);
                    expsCtx.getExpenseResult().get(bizBillId).put("bizbillno", bizBill.getString(priceModelMap.get("bizbillno")));
                }
            }
        }
    }

    /**
     * Loads every expense bill whose bizbillid is in the set and keys it by business bill id. The
     * load takes the header, the bill-level entry fields including the rowexpensejson_tag JSON,
     * and the row-level fields. A later bill for the same id replaces an earlier one. Returns null
     * for empty input and an empty map when nothing matches.
     */
    private static Map<Long, DynamicObject> getExpenseBillByBizBillIds(Set<Long> bizBillIds) {
        Map<Long, DynamicObject> expenseMap = new HashMap<>(8);
        if (CommonUtils.isNull(bizBillIds) || bizBillIds.size() == 0) {
            return null;
        }
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load("msbd_expensebill", "id, billno, biztime, bizbillid, bizbillentity, bizbillno, billstatus, " + "billexpenseentry.pricetype, billexpenseentry.priceval, billexpenseentry.caltype, billexpenseentry.caltypeval, billexpenseentry.amount, billexpenseentry.currency, " + "billexpenseentry.source, billexpenseentry.rowexpensejson_tag, " + "rowexpenseentry.r_matnum, rowexpenseentry.r_mat, rowexpenseentry.r_pricetype, rowexpenseentry.r_priceval, rowexpenseentry.r_caltype, rowexpenseentry.r_caltypeval, " + "rowexpenseentry.r_unit, rowexpenseentry.r_amount, rowexpenseentry.r_currency, rowexpenseentry.r_istax, rowexpenseentry.r_expsitm, rowexpenseentry.r_expssup, " + "rowexpenseentry.r_isadvanced, rowexpenseentry.r_taxrate, rowexpenseentry.r_entrycomment, " + "rowexpenseentry.r_settleorg, rowexpenseentry.r_bizentryid, rowexpenseentry.seq ", new QFilter[]{new QFilter("bizbillid", "in", bizBillIds)});
        for (DynamicObject expsBill : expenseBillColl) {
            Long bizBillId = Long.valueOf(expsBill.getLong("bizbillid"));
            expenseMap.put(bizBillId, expsBill);
        }
        return expenseMap;
    }

    /**
     * Thin guard around expenseCarry that ignores a null id set.
     */
    private static void generateExpense(ExpenseCtx expsCtx, String bizBillEntity, Set<Long> bizBillIds, List<DynamicObject> bizBills) {
        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }
        expenseCarry(expsCtx, bizBillEntity, bizBillIds, bizBills);
    }

    /**
     * Thin guard around expenseReCalculate that ignores a null id set.
     */
    private static void reCalExpense(ExpenseCtx expsCtx, String bizBillEntity, Set<Long> bizBillIds, List<DynamicObject> bizBills, List<DynamicObject> expenseBills) {
        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }
        expenseReCalculate(expsCtx, bizBillEntity, bizBillIds, bizBills, expenseBills);
    }

    /**
     * Builds new expense bills for business bills that have none. It records each bill's entries
     * and drops those the extension marks as not carried. It traces every remaining entry to its
     * upstream entry, loads the row expenses of the upstream expense bills and re-points them at
     * the downstream entries. It then recalculates them from downstream values, and builds and
     * saves one expense bill per business bill that still has entries. It returns early, with
     * nothing saved, when no entries remain or no upstream rows are found.
     */
    public static void expenseCarry(ExpenseCtx expsCtx, String bizBillEntity, Set<Long> bizBillIds, List<DynamicObject> bizBills) {
        // An empty entity or an empty id set ends the carry with nothing built.
        if (CommonUtils.isNull(bizBillEntity) || bizBillIds == null || bizBillIds.size() == 0) {
            return;
        }
        Map<String, String> priceModelMap = expsCtx.getBizBillFldMap();
        // billEntryMap maps business bill id to its entry ids, and entryBillMap maps each entry id
        // back to its bill. Later steps prune both together, and any bill left in billEntryMap
        // will get an expense bill.
        Map<Long, Set<Long>> billEntryMap = new HashMap<>(8);
        Map<Long, Long> entryBillMap = new HashMap<>(8);
        for (DynamicObject bizBill : bizBills) {
            Long bizBillId = (Long) bizBill.getPkValue();
            DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(priceModelMap.get("billentry"));
            Iterator<DynamicObject> it = bizBillEntrys.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                Long entryId = Long.valueOf(entry.getLong("id"));
                if (billEntryMap.get(bizBillId) == null) {
                    Set<Long> entryIdSet = new HashSet<>(8);
                    entryIdSet.add(entryId);
                    billEntryMap.put(bizBillId, entryIdSet);
                } else {
                    billEntryMap.get(bizBillId).add(entryId);
                }
                entryBillMap.put(entryId, bizBillId);
            }
        }
        // drop the entries that the extension marks as not to be carried
        Map<Long, Map<Long, Boolean>> carryMap = ExpenseExtHelper.getIsCarry(bizBillEntity, bizBills);
        if (carryMap != null && carryMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, Boolean>> carryInfo : carryMap.entrySet()) {
                Long bizBillId = carryInfo.getKey();
                Map<Long, Boolean> carryEntry = carryInfo.getValue();
                Set<Long> entrySet = new HashSet<>(8);
                Iterator<Map.Entry<Long, Boolean>> it = carryEntry.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Boolean> entry = it.next();
                    Boolean isCarry = entry.getValue();
                    if (!isCarry.booleanValue()) {
                        entrySet.add(entry.getKey());
                        entryBillMap.remove(entry.getKey());
                    }
                }
                // Each bill named by the extension must be a loaded bill with entries, because its
                // set is read without a null check. A bill whose entries were all dropped is
                // removed entirely, so no expense bill is built for it.
                billEntryMap.get(bizBillId).removeAll(entrySet);
                if (billEntryMap.get(bizBillId) == null || billEntryMap.get(bizBillId).size() == 0) {
                    billEntryMap.remove(bizBillId);
                }
            }
        }
        // Nothing is left to carry, so no expense bill is built for any bill in this call.
        if (billEntryMap == null || billEntryMap.size() == 0) {
            return;
        }
        // These relation maps are filled in place by getUpDownRelation. They hold, in order:
        // upstream entity number to upstream bill ids; upstream entity number to upstream entry
        // ids; upstream bill id to upstream entry ids; upstream entry id to downstream entry ids;
        // and downstream entry id to its single upstream entry id.
        Map<String, Set<Long>> upEntityIdMap = new HashMap<>(8);
        Map<String, Set<Long>> upBillEntryMap = new HashMap<>(8);
        Map<Long, Set<Long>> upBillEntryIDMap = new HashMap<>(8);
        Map<Long, Set<Long>> upDownEtryMap = new HashMap<>(8);
        Map<Long, Long> downUpEtryMap = new HashMap<>(8);
        getUpDownRelation(bizBillEntity, bizBills, billEntryMap, upEntityIdMap, upBillEntryMap, upBillEntryIDMap, upDownEtryMap, downUpEtryMap);
        // Besides returning the re-pointed rows, this call removes from all the maps any bill or
        // entry with no upstream expense to copy, which can empty billEntryMap.
        DynamicObjectCollection rowExpsEtryColl = getRowExpsColl(upEntityIdMap, upBillEntryMap, billEntryMap, upBillEntryIDMap, upDownEtryMap, downUpEtryMap, entryBillMap);
        if (rowExpsEtryColl == null || rowExpsEtryColl.size() <= 0) {
            return;
        }
        // Lets processRowExpsColl reach a downstream bill, with its charge-off flag and its
        // entries, by id.
        Map<Long, DynamicObject> bizBillObjMap = new HashMap<>(8);
        for (int i = 0; i < bizBills.size(); i++) {
            Long bizBillId = (Long) bizBills.get(i).get("id");
            bizBillObjMap.put(bizBillId, bizBills.get(i));
        }
        // Changes the rows in place, and may remove some of them and drop bills from billEntryMap,
        // so its return value is not needed here.
        processRowExpsColl(expsCtx, rowExpsEtryColl, bizBillEntity, upBillEntryMap, billEntryMap, bizBillObjMap, upDownEtryMap, downUpEtryMap, entryBillMap, upEntityIdMap);
        // Builds expense bills only for bills still in billEntryMap, which by now excludes every
        // bill whose entries lost their upstream expenses.
        buildExpsBill(expsCtx, bizBillEntity, rowExpsEtryColl, billEntryMap, bizBills);
    }

    /**
     * Fills the five relation maps from one of three sources. The extension hook comes first and
     * receives the very same map objects. When the hook returns false, the method stops and the
     * maps keep whatever the hook put in them. Otherwise, if the extension does not name all three
     * of the source-entity, source-id and source-entry fields, the BOTP link records are used.
     * When all three are named, they are read from each entry directly.
     */
    private static void getUpDownRelation(String bizBillEntity, List<DynamicObject> bizBills, Map<Long, Set<Long>> billEntryMap, Map<String, Set<Long>> upEntityIdMap, Map<String, Set<Long>> upBillEntryMap, Map<Long, Set<Long>> upBillEntryIDMap, Map<Long, Set<Long>> upDownEtryMap, Map<Long, Long> downUpEtryMap) {
        UpDownBizRelation bizRelation = new UpDownBizRelation();
        bizRelation.setBizBillEntity(bizBillEntity);
        bizRelation.setBizBills(bizBills);
        bizRelation.setBillEntryMap(billEntryMap);
        bizRelation.setUpEntityIdMap(upEntityIdMap);
        bizRelation.setUpEntityEntryMap(upBillEntryMap);
        bizRelation.setUpBillEntryIDMap(upBillEntryIDMap);
        bizRelation.setUpDownEtryMap(upDownEtryMap);
        bizRelation.setDownUpEtryMap(downUpEtryMap);
        boolean isStdRelation = ExpenseExtHelper.getExtUpDownRelation(bizRelation);
        if (!isStdRelation) {
            return;
        }
        // srcInfoMap holds property names on the business entry, not values, and all three must be
        // present for the field-based path.
        Map<String, String> srcInfoMap = ExpenseExtHelper.getExtSourceInfo(bizBillEntity);
        if (srcInfoMap == null || StringUtils.isEmpty(srcInfoMap.get("srcbillentity")) || StringUtils.isEmpty(srcInfoMap.get("srcbillid")) || StringUtils.isEmpty(srcInfoMap.get("srcbillentryid"))) {
            // no source fields configured: fall back to the BOTP link records
            // Only bills that still have carried entries are traced.
            Map<Long, List<BFRow>> dirtSourcBills = BFTrackerServiceHelper.findDirtSourceBills(bizBillEntity, billEntryMap.keySet().toArray(new Long[0]));
            // These assignments only rebind the parameters. The caller still sees the data because
            // each helper adds to the map it was given and returns that same map.
            upEntityIdMap = getUpBillMap(dirtSourcBills, upEntityIdMap);
            upBillEntryMap = getUpBillEntryMap(dirtSourcBills, upBillEntryMap);
            upBillEntryIDMap = getUpBillEntryIDMap(dirtSourcBills, upBillEntryIDMap);
            upDownEtryMap = getUpDownEtryMap(dirtSourcBills, upDownEtryMap);
            downUpEtryMap = getDownUpEtryMap(dirtSourcBills, downUpEtryMap);
            return;
        }
        // This path reads every entry of every loaded bill, including entries dropped by the carry
        // rules. processRowExpsColl later skips those because entryBillMap no longer holds them.
        for (DynamicObject bizBill : bizBills) {
            // The entry property comes from getBillFieldByMap with no field map passed, unlike the
            // rest of the method, which uses the context map.
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection(ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "billentry", null));
            Iterator<DynamicObject> it = entrys.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                Long entryId = Long.valueOf(entry.getLong("id"));
                String srcBillEntity = entry.getString(srcInfoMap.get("srcbillentity"));
                Long srcBillId = Long.valueOf(entry.getLong(srcInfoMap.get("srcbillid")));
                Long srcBillEntryId = Long.valueOf(entry.getLong(srcInfoMap.get("srcbillentryid")));
                // An entry is linked only when the source entity name, source bill id and source
                // entry id are all set; a zero id means no link.
                if (!StringUtils.isEmpty(srcBillEntity) && srcBillId.longValue() != 0 && srcBillEntryId.longValue() != 0) {
                    // A missing or empty set is replaced by a fresh one-element set; otherwise the
                    // id joins the existing set.
                    if (upEntityIdMap.size() == 0 || upEntityIdMap.get(srcBillEntity) == null || upEntityIdMap.get(srcBillEntity).size() == 0) {
                        Set<Long> billIds = new HashSet<>(4);
                        billIds.add(srcBillId);
                        upEntityIdMap.put(srcBillEntity, billIds);
                    } else {
                        upEntityIdMap.get(srcBillEntity).add(srcBillId);
                    }
                    if (upBillEntryMap.size() == 0 || upBillEntryMap.get(srcBillEntity) == null || upBillEntryMap.get(srcBillEntity).size() == 0) {
                        Set<Long> srcEntryIds = new HashSet<>(4);
                        srcEntryIds.add(srcBillEntryId);
                        upBillEntryMap.put(srcBillEntity, srcEntryIds);
                    } else {
                        upBillEntryMap.get(srcBillEntity).add(srcBillEntryId);
                    }
                    if (upBillEntryIDMap.size() == 0 || upBillEntryIDMap.get(srcBillId) == null || upBillEntryIDMap.get(srcBillId).size() == 0) {
                        Set<Long> srcEntryIds = new HashSet<>(4);
                        srcEntryIds.add(srcBillEntryId);
                        upBillEntryIDMap.put(srcBillId, srcEntryIds);
                    } else {
                        upBillEntryIDMap.get(srcBillId).add(srcBillEntryId);
                    }
                    if (upDownEtryMap.size() == 0 || upDownEtryMap.get(srcBillEntryId) == null || upDownEtryMap.get(srcBillEntryId).size() == 0) {
                        Set<Long> downEIds = new HashSet<>(8);
                        downEIds.add(entryId);
                        upDownEtryMap.put(srcBillEntryId, downEIds);
                    } else {
                        upDownEtryMap.get(srcBillEntryId).add(entryId);
                    }
                    // Each downstream entry keeps a single upstream entry; if an entry were seen
                    // twice, the later one would win.
                    downUpEtryMap.put(entryId, srcBillEntryId);
                }
            }
        }
    }

    /**
     * Maps each source entry id (getSId) to the set of target entry ids (getId) made from it in
     * the BOTP rows. One upstream entry can feed several downstream entries: upstream entry 10
     * linked to downstream entries 21 and 22 gives 10 -> {21, 22}.
     */
    private static Map<Long, Set<Long>> getUpDownEtryMap(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Set<Long>> upDownEtryMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcEntryId = row.getSId().getEntryId();
                Long entryId = row.getId().getEntryId();
                if (upDownEtryMap.get(srcEntryId) == null) {
                    Set<Long> downEIds = new HashSet<>(8);
                    downEIds.add(entryId);
                    upDownEtryMap.put(srcEntryId, downEIds);
                } else {
                    upDownEtryMap.get(srcEntryId).add(entryId);
                }
            }
        }
        return upDownEtryMap;
    }

    /**
     * The reverse of getUpDownEtryMap, with one value per key. If a downstream entry has several
     * source rows, the one iterated last is kept.
     */
    private static Map<Long, Long> getDownUpEtryMap(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Long> downUpEtryMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcEntryId = row.getSId().getEntryId();
                Long entryId = row.getId().getEntryId();
                downUpEtryMap.put(entryId, srcEntryId);
            }
        }
        return downUpEtryMap;
    }

    /**
     * Checks that the business entity maps the fields each row's calculation base needs, and drops
     * bills that cannot be calculated. A missing billentry or material mapping fails every bill in
     * billEntryMap that already has a result entry, and returns false. Otherwise rows are grouped
     * by calculation base and each group's fields are checked. Every bill owning an entry in a
     * failing group is marked failed and removed from billEntryMap and entryMap. Returns true even
     * when bills were removed.
     */
    private static boolean checkBizBillCalcBase(ExpenseCtx expsCtx, DynamicObjectCollection rowExpsEtryColl, String bizBillEntity, Map<Long, Set<Long>> billEntryMap, Map<Long, Map<Long, Long>> entryMap, Map<Long, DynamicObject> bizBillObjMap) {
        Set<String> needChkFldsCurrent = new HashSet<>(8);
        needChkFldsCurrent.add("billentry");
        needChkFldsCurrent.add("material");
        String checkMsgCurrent = ExpenseBillHelper.checkExist(bizBillEntity, needChkFldsCurrent, expsCtx.getBizBillFldMap());
        if (!CommonUtils.isNull(checkMsgCurrent)) {
            Map<Long, Map<String, Object>> expsRslt = expsCtx.getExpenseResult();
            // Only ids already in the result map are visited, and their message is replaced rather
            // than appended.
            for (Map.Entry<Long, Map<String, Object>> rslt : expsRslt.entrySet()) {
                if (billEntryMap.containsKey(rslt.getKey())) {
                    Map<String, Object> msgRslt = rslt.getValue();
                    if (CommonUtils.isNull(msgRslt)) {
                        msgRslt = new HashMap<>(8);
                        msgRslt.put("success", Boolean.FALSE);
                        msgRslt.put("message", checkMsgCurrent);
                        expsRslt.put(rslt.getKey(), msgRslt);
                    } else {
                        msgRslt.put("success", Boolean.FALSE);
                        msgRslt.put("message", checkMsgCurrent);
                        expsRslt.put(rslt.getKey(), msgRslt);
                    }
                }
            }
            return false;
        }
        // checkStrs maps a calculation-base key to the fields that must be mapped for it.
        // strEntryIDs maps the same key to the business entry ids whose rows use that base.
        Map<String, Set<String>> checkStrs = new HashMap<>(4);
        Map<String, Set<Long>> strEntryIDs = new HashMap<>(8);
        Iterator<DynamicObject> it = rowExpsEtryColl.iterator();
        while (it.hasNext()) {
            DynamicObject rowExpsEtry = it.next();
            DynamicObject calcType = rowExpsEtry.getDynamicObject("r_caltype");
            if (calcType != null) {
                String calcBase = calcType.getString("calcbase");
                String keyStr = "";
                // An empty base counts as amountandtax. Base qty yields the check set {qty, unit},
                // an empty base yields {amountandtax}, and any other base is checked under its own
                // name alone.
                if (StringUtils.isEmpty(calcBase) || "amountandtax".equals(calcBase)) {
                    keyStr = "amountandtax";
                } else if ("qty".equals(calcBase)) {
                    keyStr = "qty";
                } else {
                    keyStr = calcBase;
                }
                if (checkStrs.get(keyStr) == null) {
                    Set<String> strs = new HashSet<>(1);
                    strs.add(keyStr);
                    if (keyStr.equals("qty")) {
                        strs.add("unit");
                    }
                    checkStrs.put(keyStr, strs);
                }
                if (strEntryIDs.get(keyStr) == null) {
                    Set<Long> entyIds = new HashSet<>(8);
                    entyIds.add(Long.valueOf(rowExpsEtry.getLong("r_bizentryid")));
                    strEntryIDs.put(keyStr, entyIds);
                } else {
                    strEntryIDs.get(keyStr).add(Long.valueOf(rowExpsEtry.getLong("r_bizentryid")));
                }
            }
        }
        if (checkStrs != null && checkStrs.size() > 0) {
            Map<String, String> chkMsgs = new HashMap<>(3);
            for (Map.Entry<String, Set<String>> strsMap : checkStrs.entrySet()) {
                Set<String> strs = strsMap.getValue();
                String msg = ExpenseBillHelper.checkExist(bizBillEntity, strs, expsCtx.getBizBillFldMap());
                if (!StringUtils.isEmpty(msg)) {
                    chkMsgs.put(strsMap.getKey().toString(), msg);
                }
            }
            // For each failing base, every bill in billEntryMap that holds at least one affected
            // entry is failed. The break stops at that bill's first match, so a bill gets one
            // message per failing base but can collect several across bases.
            if (chkMsgs != null && chkMsgs.size() > 0) {
                Set<Long> delBillIds = new HashSet<>(2);
                for (Map.Entry<String, String> chkMsg : chkMsgs.entrySet()) {
                    String kStr = chkMsg.getKey().toString();
                    Set<Long> entrys = strEntryIDs.get(kStr);
                    Iterator<Map.Entry<Long, Set<Long>>> it2 = billEntryMap.entrySet().iterator();
                    while (it2.hasNext()) {
                        Map.Entry<Long, Set<Long>> bEtryM = it2.next();
                        Set<Long> bEtrys = bEtryM.getValue();
                        if (bEtrys.size() > 0) {
                            Iterator<Long> it3 = bEtrys.iterator();
                            while (it3.hasNext()) {
                                Long bEtry = it3.next();
                                if (entrys.contains(bEtry)) {
                                    delBillIds.add(bEtryM.getKey());
                                    Map<String, Object> srvExpsMap = expsCtx.getExpenseResult().get(bEtryM.getKey());
                                    DynamicObject bizBillObj = bizBillObjMap.get(bEtryM.getKey());
                                    // The bill number is read from the literal billno property,
                                    // not through the field map, and every failed bill must be in
                                    // bizBillObjMap.
                                    String bizBillNo = bizBillObj.getString("billno");
                                    if (CommonUtils.isNull(srvExpsMap)) {
                                        srvExpsMap = new HashMap<>(8);
                                        srvExpsMap.put("success", Boolean.FALSE);
                                        srvExpsMap.put("message", chkMsg.getValue().toString());
                                        srvExpsMap.put("billentity", bizBillEntity);
                                        srvExpsMap.put("bizbillno", bizBillNo);
                                    } else {
                                        srvExpsMap.put("success", Boolean.FALSE);
                                        if (srvExpsMap.get("message") != null) {
                                            srvExpsMap.put("message", srvExpsMap.get("message") + chkMsg.getValue().toString());
                                        } else if (srvExpsMap.get("message") == null) {
                                            srvExpsMap.put("message", chkMsg.getValue().toString());
                                        }
                                        srvExpsMap.put("billentity", bizBillEntity);
                                        srvExpsMap.put("bizbillno", bizBillNo);
                                    }
                                    expsCtx.getExpenseResult().put(bEtryM.getKey(), srvExpsMap);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Removes the failed bills from billEntryMap. In each upstream entry's map of
                // downstream entry to bill, it also removes every downstream entry of those bills.
                if (delBillIds.size() > 0) {
                    for (Long delBillId : delBillIds) {
                        billEntryMap.remove(delBillId);
                        Iterator<Map.Entry<Long, Map<Long, Long>>> it4 = entryMap.entrySet().iterator();
                        while (it4.hasNext()) {
                            Map<Long, Long> bEM = it4.next().getValue();
                            Set<Long> delBE = new HashSet<>(4);
                            Iterator<Map.Entry<Long, Long>> it5 = bEM.entrySet().iterator();
                            while (it5.hasNext()) {
                                Map.Entry<Long, Long> bE = it5.next();
                                Long bId = bE.getValue();
                                if (delBillId.equals(bId)) {
                                    delBE.add(bE.getKey());
                                }
                            }
                            if (delBE.size() > 0) {
                                for (Long be : delBE) {
                                    bEM.remove(be);
                                }
                            }
                        }
                    }
                    // Only upstream entries whose inner map is null are dropped from entryMap.
                    Set<Long> delUpEIds = new HashSet<>(4);
                    Iterator<Map.Entry<Long, Map<Long, Long>>> it6 = entryMap.entrySet().iterator();
                    while (it6.hasNext()) {
                        Map.Entry<Long, Map<Long, Long>> eM = it6.next();
                        Map<Long, Long> bEM = eM.getValue();
                        if (bEM == null) {
                            delUpEIds.add(eM.getKey());
                        }
                    }
                    if (delUpEIds.size() > 0) {
                        for (Long upEId : delUpEIds) {
                            entryMap.remove(upEId);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps each upstream entity number to the upstream bill ids found in the BOTP rows. The entity
     * number is resolved from each row's source main table id through the metadata cache.
     */
    private static Map<String, Set<Long>> getUpBillMap(Map<Long, List<BFRow>> dirtSourcBills, Map<String, Set<Long>> upEntityIdMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcMainTableId = row.getSId().getMainTableId();
                Long srcBillId = row.getSId().getBillId();
                TableDefine tableDef = EntityMetadataCache.loadTableDefine(srcMainTableId);
                String srcEntityNumber = tableDef.getEntityNumber();
                if (CommonUtils.isNull(upEntityIdMap.get(srcEntityNumber))) {
                    Set<Long> srcBillIds = new HashSet<>(8);
                    srcBillIds.add(srcBillId);
                    upEntityIdMap.put(srcEntityNumber, srcBillIds);
                } else {
                    upEntityIdMap.get(srcEntityNumber).add(srcBillId);
                }
            }
        }
        return upEntityIdMap;
    }

    /**
     * Builds a map from upstream entry id to (downstream entry id to downstream bill id) out of
     * the BOTP rows. The downstream bill id is the key under which the rows are grouped. This is
     * the entryMap shape that checkBizBillCalcBase prunes.
     */
    public static Map<Long, Map<Long, Long>> getEntryRelation(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Map<Long, Long>> entryMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            Long billId = dirtSourcBill.getKey();
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcEntryId = row.getSId().getEntryId();
                Long entryId = row.getId().getEntryId();
                if (CommonUtils.isNull(entryMap.get(srcEntryId))) {
                    Map<Long, Long> entryIdMap = new HashMap<>(8);
                    entryIdMap.put(entryId, billId);
                    entryMap.put(srcEntryId, entryIdMap);
                } else {
                    entryMap.get(srcEntryId).put(entryId, billId);
                }
            }
        }
        return entryMap;
    }

    /**
     * For each traced bill, collects its downstream entry ids from the BOTP rows, unless
     * bizBillEntryIds already holds a set for that bill. In that case the whole result is replaced
     * by bizBillEntryIds, and bills iterated afterwards add their ids into that map.
     */
    private static Map<Long, Set<Long>> getBillEntryMap(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Set<Long>> billEntryMap, Map<Long, Set<Long>> bizBillEntryIds) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            Long billId = dirtSourcBill.getKey();
            if (CommonUtils.isNull(bizBillEntryIds) || CommonUtils.isNull(bizBillEntryIds.get(billId))) {
                List<BFRow> BFRows = dirtSourcBill.getValue();
                for (int i = 0; i < BFRows.size(); i++) {
                    BFRow row = BFRows.get(i);
                    Long entryId = row.getId().getEntryId();
                    if (CommonUtils.isNull(billEntryMap.get(billId))) {
                        Set<Long> entryIds = new HashSet<>(8);
                        entryIds.add(entryId);
                        billEntryMap.put(billId, entryIds);
                    } else {
                        billEntryMap.get(billId).add(entryId);
                    }
                }
            } else {
                billEntryMap = bizBillEntryIds;
            }
        }
        return billEntryMap;
    }

    /**
     * Maps each upstream entity number to its upstream entry ids across all BOTP rows.
     */
    private static Map<String, Set<Long>> getUpBillEntryMap(Map<Long, List<BFRow>> dirtSourcBills, Map<String, Set<Long>> upBillEntryMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcMainTableId = row.getSId().getMainTableId();
                TableDefine tableDef = EntityMetadataCache.loadTableDefine(srcMainTableId);
                String srcEntityNumber = tableDef.getEntityNumber();
                Long srcEntryId = row.getSId().getEntryId();
                if (CommonUtils.isNull(upBillEntryMap) || CommonUtils.isNull(upBillEntryMap.get(srcEntityNumber))) {
                    Set<Long> entryIdSet = new HashSet<>(8);
                    entryIdSet.add(srcEntryId);
                    upBillEntryMap.put(srcEntityNumber, entryIdSet);
                } else {
                    upBillEntryMap.get(srcEntityNumber).add(srcEntryId);
                }
            }
        }
        return upBillEntryMap;
    }

    /**
     * Maps each upstream bill id to its upstream entry ids across all BOTP rows. processMapsByBill
     * reads this map to find the entries of a bill being dropped.
     */
    private static Map<Long, Set<Long>> getUpBillEntryIDMap(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Set<Long>> upBillEntryIDMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long srcBillId = row.getSId().getBillId();
                Long srcEntryId = row.getSId().getEntryId();
                if (CommonUtils.isNull(upBillEntryIDMap) || CommonUtils.isNull(upBillEntryIDMap.get(srcBillId))) {
                    Set<Long> entryIdSet = new HashSet<>(8);
                    entryIdSet.add(srcEntryId);
                    upBillEntryIDMap.put(srcBillId, entryIdSet);
                } else {
                    upBillEntryIDMap.get(srcBillId).add(srcEntryId);
                }
            }
        }
        return upBillEntryIDMap;
    }

    /**
     * Collects the row expenses to copy. It loads the expense bills of all upstream bills and
     * drops upstream bills that have none. It unpacks each bill-level entry's rowexpensejson_tag
     * into row objects, keeps the rows whose upstream entry was traced, and drops traced upstream
     * entries that have no row. Finally it points each row at its downstream entries, cloning it
     * when one upstream entry feeds several. The relation maps are pruned in place along the way.
     */
    private static DynamicObjectCollection getRowExpsColl(Map<String, Set<Long>> upEntityIdMap, Map<String, Set<Long>> upBillEntryMap, Map<Long, Set<Long>> billEntryMap, Map<Long, Set<Long>> upBillEntryIDMap, Map<Long, Set<Long>> upDownEtryMap, Map<Long, Long> downUpEtryMap, Map<Long, Long> entryBillMap) {
        List<Long> srcBillIds = new ArrayList<>(8);
        for (Map.Entry<String, Set<Long>> srcBill : upEntityIdMap.entrySet()) {
            Set<Long> srcIds = srcBill.getValue();
            srcBillIds.addAll(srcIds);
        }
        DynamicObjectCollection billExpsEtryColl = new DynamicObjectCollection();
        // The bizbillid filter uses the upstream bill ids, because the expense bills being copied
        // belong to the upstream bills.
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load("msbd_expensebill", "id, billno, biztime, bizbillid, bizbillentity, bizbillno, billstatus, " + " billexpenseentry.pricetype, billexpenseentry.priceval, billexpenseentry.caltype, billexpenseentry.caltypeval, billexpenseentry.amount, billexpenseentry.currency, billexpenseentry.source, billexpenseentry.rowexpensejson_tag, " + " rowexpenseentry.r_matnum, rowexpenseentry.r_mat, rowexpenseentry.r_pricetype, rowexpenseentry.r_priceval, rowexpenseentry.r_caltype, rowexpenseentry.r_caltypeval, rowexpenseentry.r_unit, rowexpenseentry.r_amount, " + " rowexpenseentry.r_currency, rowexpenseentry.r_istax, rowexpenseentry.r_expsitm, rowexpenseentry.r_expssup, rowexpenseentry.r_isadvanced, rowexpenseentry.r_taxrate, rowexpenseentry.r_entrycomment, " + " rowexpenseentry.r_settleorg, rowexpenseentry.r_bizentryid, rowexpenseentry.seq ", new QFilter[]{new QFilter("bizbillid", "in", srcBillIds)});
        // source bills without an expense bill are dropped from all relation maps
        List<Long> needDelSrcBIds = new ArrayList<>(8);
        // A linear search of the loaded bills for each upstream id. Since the id is a Long, equals
        // matches only when bizbillid also comes back as a Long with the same value.
        for (int k = 0; k < srcBillIds.size(); k++) {
            boolean isExist = false;
            int j = 0;
            while (true) {
                if (j < expenseBillColl.length) {
                    if (srcBillIds.get(k).equals(expenseBillColl[j].get("bizbillid"))) {
                        isExist = true;
                        break;
                    }
                    j++;
                } else {
                    break;
                }
            }
            if (!isExist) {
                needDelSrcBIds.add(srcBillIds.get(k));
            }
        }
        if (needDelSrcBIds != null && needDelSrcBIds.size() > 0) {
            processMapsByBill(needDelSrcBIds, upEntityIdMap, billEntryMap, upBillEntryMap, upBillEntryIDMap, upDownEtryMap, downUpEtryMap, entryBillMap);
        }
        // The rows come from the JSON on the bill-level entries, not from the loaded
        // rowexpenseentry collection.
        for (int i = 0; i < expenseBillColl.length; i++) {
            DynamicObjectCollection expenseEntrys = expenseBillColl[i].getDynamicObjectCollection("billexpenseentry");
            billExpsEtryColl.addAll(expenseEntrys);
        }
        EntryType rowExpEtryType = null;
        // The row type is taken from the first loaded bill. With no bills it stays null, but then
        // there are no bill-level entries and the JSON loop below does not run.
        if (!CommonUtils.isNull(expenseBillColl) && expenseBillColl.length > 0 && !CommonUtils.isNull(expenseBillColl[0])) {
            rowExpEtryType = (EntryType) expenseBillColl[0].getDynamicObjectCollection("rowexpenseentry").getDynamicObjectType();
        }
        DynamicObjectCollection rowExpsEtryColl = new DynamicObjectCollection();
        for (int i = 0; i < billExpsEtryColl.size(); i++) {
            rowExpsEtryColl = ExpenseBillHelper.strToDynamicObjectColl(billExpsEtryColl.get(i).getString("rowexpensejson_tag"), rowExpsEtryColl, rowExpEtryType);
        }
        // srcEntryIds is a live view of upDownEtryMap's keys, so removals made by
        // processMapsByEntry below show up in it.
        Set<Long> srcEntryIds = upDownEtryMap.keySet();
        DynamicObjectCollection needRemove = new DynamicObjectCollection();
        Set<Long> rowExps_BizEtryId = new HashSet<>(8);
        for (int i = 0; i < rowExpsEtryColl.size(); i++) {
            Long bizEntryId = Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid"));
            rowExps_BizEtryId.add(bizEntryId);
            // Expense rows of upstream entries that were not traced, such as other entries of the
            // same upstream bill, are discarded.
            if (!srcEntryIds.contains(bizEntryId)) {
                needRemove.add(rowExpsEtryColl.get(i));
            }
        }
        rowExpsEtryColl.removeAll(needRemove);
        // Pruning runs only when at least one row was unpacked. With none, the maps are left as
        // they are and expenseCarry stops on the empty collection.
        if (rowExps_BizEtryId != null && rowExps_BizEtryId.size() > 0) {
            Set<Long> delUpEntryIds = new HashSet<>();
            for (Long entryId : srcEntryIds) {
                if (!rowExps_BizEtryId.contains(entryId)) {
                    delUpEntryIds.add(entryId);
                }
            }
            if (delUpEntryIds != null && delUpEntryIds.size() > 0) {
                processMapsByEntry(delUpEntryIds, upBillEntryIDMap, upBillEntryMap, billEntryMap, upDownEtryMap, downUpEtryMap, entryBillMap);
            }
        }
        // re-point each upstream row to its downstream entries, cloning it for every extra entry
        DynamicObject rowExpsNeedClone = new DynamicObject();
        DynamicObjectCollection rowExpsEtryNew = new DynamicObjectCollection();
        int size = rowExpsEtryColl.size();
        // The size is fixed first and clones go into a separate collection appended afterwards, so
        // the loop visits only the original rows. For upstream entry 10 linked to downstream {21,
        // 22}, the original row points at one of them, in set iteration order, and a clone points
        // at the other.
        for (int i = 0; i < size; i++) {
            Long upEntryId = Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid"));
            if (upDownEtryMap.get(upEntryId) != null) {
                Set<Long> downEIds = upDownEtryMap.get(upEntryId);
                if (downEIds != null) {
                    int k = 0;
                    Iterator<Long> it = downEIds.iterator();
                    while (it.hasNext()) {
                        Long downEId = it.next();
                        if (k == 0) {
                            rowExpsNeedClone = rowExpsEtryColl.get(i);
                            rowExpsEtryColl.get(i).set("r_bizentryid", downEId);
                            k++;
                        } else {
                            // The clone is taken of the original row after its r_bizentryid was
                            // overwritten. This does no harm, because the next line sets the
                            // clone's own entry id.
                            DynamicObject rowExpsclone = (DynamicObject) new CloneUtils(false, true).clone(rowExpEtryType, rowExpsNeedClone);
                            rowExpsclone.set("r_bizentryid", downEId);
                            rowExpsEtryNew.add(rowExpsclone);
                        }
                    }
                }
            }
        }
        if (rowExpsEtryNew.size() > 0) {
            rowExpsEtryColl.addAll(rowExpsEtryNew);
        }
        return rowExpsEtryColl;
    }

    /**
     * Cascades the removal of upstream bills that have no expense bill. Their ids leave every set
     * in upEntityIdMap, and emptied sets stay. Their entries leave upBillEntryIDMap and
     * upBillEntryMap, and the linked downstream entries leave upDownEtryMap, downUpEtryMap,
     * entryBillMap and billEntryMap's sets. A bill left with no entries leaves billEntryMap. So
     * bill 100, with entry 1 from upstream 500 (no expense bill) and entry 2 from upstream 600,
     * keeps only entry 2.
     */
    private static void processMapsByBill(List<Long> needDelSrcBIds, Map<String, Set<Long>> upEntityIdMap, Map<Long, Set<Long>> billEntryMap, Map<String, Set<Long>> upBillEntryMap, Map<Long, Set<Long>> upBillEntryIDMap, Map<Long, Set<Long>> upDownEtryMap, Map<Long, Long> downUpEtryMap, Map<Long, Long> entryBillMap) {
        if (needDelSrcBIds == null || needDelSrcBIds.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Set<Long>>> it = upEntityIdMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<Long>> upEntityBillIDs = it.next();
            Set<Long> upBillIDs = upEntityBillIDs.getValue();
            upBillIDs.removeAll(needDelSrcBIds);
        }
        Set<Long> needDelUpEntryIds = new HashSet<>();
        for (int i = 0; i < needDelSrcBIds.size(); i++) {
            // Each id must have a set in upBillEntryIDMap, because a null set cannot be passed to
            // addAll.
            Set<Long> upEntryIds = upBillEntryIDMap.get(needDelSrcBIds.get(i));
            needDelUpEntryIds.addAll(upEntryIds);
            upBillEntryIDMap.remove(needDelSrcBIds.get(i));
        }
        if (needDelUpEntryIds != null && needDelUpEntryIds.size() != 0) {
            Iterator<Map.Entry<String, Set<Long>>> it2 = upBillEntryMap.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<String, Set<Long>> upEntryIds = it2.next();
                upEntryIds.getValue().removeAll(needDelUpEntryIds);
                // Entity keys whose entry sets become empty are removed through the iterator.
                // Removing them through the map during the loop would throw
                // ConcurrentModificationException.
                if (upBillEntryMap.get(upEntryIds.getKey()) == null || upBillEntryMap.get(upEntryIds.getKey()).size() == 0) {
                    it2.remove();
                }
            }
            Set<Long> needDelDownEIDs = new HashSet<>(8);
            for (Long delUpEtryId : needDelUpEntryIds) {
                if (upDownEtryMap != null && upDownEtryMap.size() > 0) {
                    Set<Long> downEtryIds = upDownEtryMap.remove(delUpEtryId);
                    if (downEtryIds != null) {
                        needDelDownEIDs.addAll(downEtryIds);
                    }
                }
            }
            if (needDelDownEIDs != null && needDelDownEIDs.size() > 0) {
                for (Long downEID : needDelDownEIDs) {
                    downUpEtryMap.remove(downEID);
                    entryBillMap.remove(downEID);
                }
                Set<Long> needDelDownIds = new HashSet<>(8);
                Iterator<Map.Entry<Long, Set<Long>>> it3 = billEntryMap.entrySet().iterator();
                while (it3.hasNext()) {
                    Map.Entry<Long, Set<Long>> billEId = it3.next();
                    Set<Long> EIds = billEId.getValue();
                    if (EIds != null && EIds.size() > 0) {
                        EIds.removeAll(needDelDownEIDs);
                    }
                    // A bill is dropped once none of its entries remain, so no expense bill will
                    // be built for it.
                    if ((EIds != null && EIds.size() == 0) || EIds == null) {
                        needDelDownIds.add(billEId.getKey());
                    }
                }
                if (needDelDownIds.size() > 0) {
                    for (Long downId : needDelDownIds) {
                        billEntryMap.remove(downId);
                    }
                }
            }
        }
    }

    /**
     * Runs the same cascade as processMapsByBill, starting from upstream entries that have no
     * expense row. Those entries leave upBillEntryIDMap and upBillEntryMap, and emptied keys are
     * removed. Their downstream entries leave the downstream maps, and bills left without entries
     * leave billEntryMap.
     */
    private static void processMapsByEntry(Set<Long> delUpEntryIds, Map<Long, Set<Long>> upBillEntryIDMap, Map<String, Set<Long>> upBillEntryMap, Map<Long, Set<Long>> billEntryMap, Map<Long, Set<Long>> upDownEtryMap, Map<Long, Long> downUpEtryMap, Map<Long, Long> entryBillMap) {
        if (delUpEntryIds == null || delUpEntryIds.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, Set<Long>>> it = upBillEntryIDMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Set<Long>> upBEntryIds = it.next();
            upBEntryIds.getValue().removeAll(delUpEntryIds);
            if (upBillEntryIDMap.get(upBEntryIds.getKey()) == null || upBillEntryIDMap.get(upBEntryIds.getKey()).size() == 0) {
                it.remove();
            }
        }
        Iterator<Map.Entry<String, Set<Long>>> it2 = upBillEntryMap.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<String, Set<Long>> upEntryIds = it2.next();
            upEntryIds.getValue().removeAll(delUpEntryIds);
            if (upBillEntryMap.get(upEntryIds.getKey()) == null || upBillEntryMap.get(upEntryIds.getKey()).size() == 0) {
                it2.remove();
            }
        }
        Set<Long> needDelDownEIDs = new HashSet<>(8);
        for (Long delUpEtryId : delUpEntryIds) {
            if (upDownEtryMap != null && upDownEtryMap.size() > 0) {
                Set<Long> downEtryIds = upDownEtryMap.remove(delUpEtryId);
                if (downEtryIds != null) {
                    needDelDownEIDs.addAll(downEtryIds);
                }
            }
        }
        if (needDelDownEIDs != null && needDelDownEIDs.size() > 0) {
            for (Long downEID : needDelDownEIDs) {
                downUpEtryMap.remove(downEID);
                entryBillMap.remove(downEID);
            }
            Set<Long> needDelDownIds = new HashSet<>(8);
            Iterator<Map.Entry<Long, Set<Long>>> it3 = billEntryMap.entrySet().iterator();
            while (it3.hasNext()) {
                Map.Entry<Long, Set<Long>> billEId = it3.next();
                Set<Long> EIds = billEId.getValue();
                if (EIds != null && EIds.size() > 0) {
                    EIds.removeAll(needDelDownEIDs);
                }
                if ((EIds != null && EIds.size() == 0) || EIds == null) {
                    needDelDownIds.add(billEId.getKey());
                }
            }
            if (needDelDownIds.size() > 0) {
                for (Long downId : needDelDownIds) {
                    billEntryMap.remove(downId);
                }
            }
        }
    }

    /**
     * Recalculates the copied rows from downstream values, one upstream entity at a time. For each
     * entity it finds the linked downstream entries and bills and checks the entity's own field
     * map; if that check fails, it removes those rows and bills. Otherwise, rows on charge-off
     * bills are negated and other rows are recalculated by calculation base. Qty converts the
     * price to the downstream unit, amountandtax takes a percentage, and an empty base prorates by
     * the downstream share of the upstream amount. Other bases leave rows unchanged.
     */
    private static DynamicObjectCollection processRowExpsColl(ExpenseCtx expsCtx, DynamicObjectCollection rowExpsEtryColl, String billEntity, Map<String, Set<Long>> upBillEntryMap, Map<Long, Set<Long>> billEntryMap, Map<Long, DynamicObject> bizBillObjMap, Map<Long, Set<Long>> upDownEtryMap, Map<Long, Long> downUpEtryMap, Map<Long, Long> entryBillMap, Map<String, Set<Long>> upEntityIdMap) {
        for (Map.Entry<String, Set<Long>> entry : upBillEntryMap.entrySet()) {
            Set<Long> upBillIds = upEntityIdMap.get(entry.getKey());
            Set<Long> upEntryIds = entry.getValue();
            Map<Long, Set<Long>> downBillEtryMap = new HashMap<>(8);
            Set<Long> downEIDs = new HashSet<>(8);
            Iterator<Long> it = upEntryIds.iterator();
            while (it.hasNext()) {
                Long upEntryId = it.next();
                Set<Long> dEIDs = upDownEtryMap.get(upEntryId);
                if (dEIDs != null && dEIDs.size() > 0) {
                    downEIDs.addAll(dEIDs);
                }
            }
            if (downEIDs != null && downEIDs.size() > 0) {
                for (Long dEID : downEIDs) {
                    Long billId = entryBillMap.get(dEID);
                    // an entry that the carry rules dropped has no bill here
                    if (billId == null) {
                        continue;
                    }
                    if (downBillEtryMap.get(billId) == null) {
                        Set<Long> eIDs = new HashSet<>(8);
                        eIDs.add(dEID);
                        downBillEtryMap.put(billId, eIDs);
                    } else {
                        downBillEtryMap.get(billId).add(dEID);
                    }
                }
            }
            // The upstream entity's own field map, used to check that entity and to select its
            // entry amounts.
            Map<String, String> upModelMap = ExpenseBillHelper.getFieldMap(entry.getKey().toString());
            if (downBillEtryMap != null && downBillEtryMap.size() > 0) {
                Set<Long> downBillIds = new HashSet<>(downBillEtryMap.size());
                Set<Long> downEntryIds = new HashSet<>(8);
                for (Map.Entry<Long, Set<Long>> downBill : downBillEtryMap.entrySet()) {
                    downBillIds.add(downBill.getKey());
                    downEntryIds.addAll(downBill.getValue());
                }
                // Failures here are recorded against the downstream bill ids, because those are
                // the keys of the result map.
                boolean upHasModel = checkModelMap(expsCtx, entry.getKey().toString(), downBillIds, upModelMap);
                if (!upHasModel) {
                    // Every row pointing at those downstream entries goes, and the bills are
                    // dropped from billEntryMap even if other upstream entities also feed them.
                    DynamicObjectCollection delRowExpsColl = new DynamicObjectCollection();
                    for (DynamicObject rowExps : rowExpsEtryColl) {
                        if (downEntryIds.contains(Long.valueOf(rowExps.getLong("r_bizentryid")))) {
                            delRowExpsColl.add(rowExps);
                        }
                    }
                    rowExpsEtryColl.removeAll(delRowExpsColl);
                    for (Long downBillId : downBillIds) {
                        billEntryMap.remove(downBillId);
                    }
                } else {
                    DynamicObjectCollection downBizBillEntrys = new DynamicObjectCollection();
                    Set<Long> chargeOffEntryIds = new HashSet<>(8);
                    // The charge-off flag is read only when the current entity maps ischargeoff;
                    // without that mapping no bill counts as charge-off.
                    String isChargeOffStr = expsCtx.getBizBillFldMap().get("ischargeoff");
                    for (Map.Entry<Long, Set<Long>> downBill : downBillEtryMap.entrySet()) {
                        Long downBillId = downBill.getKey();
                        Set<Long> downEtryIds = downBill.getValue();
                        DynamicObject downBizBillObj = bizBillObjMap.get(downBillId);
                        boolean isChargeOff = false;
                        if (!StringUtils.isEmpty(isChargeOffStr)) {
                            isChargeOff = downBizBillObj.getBoolean(isChargeOffStr);
                        }
                        DynamicObjectCollection downEntryColl = downBizBillObj.getDynamicObjectCollection(expsCtx.getBizBillFldMap().get("billentry"));
                        for (int k = 0; k < downEntryColl.size(); k++) {
                            // Only entries linked to this upstream entity are collected; they are
                            // keyed by id below for the row lookup.
                            if (downEtryIds.contains(downEntryColl.get(k).get("id"))) {
                                downBizBillEntrys.add(downEntryColl.get(k));
                                if (isChargeOff) {
                                    chargeOffEntryIds.add(Long.valueOf(downEntryColl.get(k).getLong("id")));
                                }
                            }
                        }
                    }
                    Map<Long, DynamicObject> downEtryObjMap = new HashMap<>(8);
                    Iterator<DynamicObject> it2 = downBizBillEntrys.iterator();
                    while (it2.hasNext()) {
                        DynamicObject downEtryObj = it2.next();
                        downEtryObjMap.put(Long.valueOf(downEtryObj.getLong("id")), downEtryObj);
                    }
                    Map<Long, BigDecimal> upAmtMap = new HashMap<>(8);
                    String upSelProps = ExpenseBillHelper.getSelectPropsForDS(entry.getKey().toString(), upModelMap);
                    String upAmountTaxProp = ExpenseBillHelper.getBillFieldByMap(entry.getKey().toString(), "amountandtax", null);
                    String upBillEntry = ExpenseBillHelper.getBillFieldByMap(entry.getKey().toString(), "billentry", upModelMap);
                    // QueryServiceHelper.query returns flat rows, one per upstream entry, so each
                    // row's entry id and amountandtax value can be read directly. upAmtMap then
                    // maps upstream entry id to that amount.
                    DynamicObjectCollection upEntryColl = QueryServiceHelper.query(entry.getKey().toString(), upSelProps, new QFilter[]{new QFilter("id", "in", upBillIds)});
                    // Without an amountandtax mapping on the upstream entity, upAmtMap stays
                    // empty.
                    if (!StringUtils.isEmpty(upAmountTaxProp)) {
                        for (DynamicObject upEntry : upEntryColl) {
                            upAmtMap.put(Long.valueOf(upEntry.getLong(upBillEntry + ".id")), upEntry.getBigDecimal(upAmountTaxProp));
                        }
                    }
                    // The loop walks every row, but only rows for this entity's downstream entries
                    // match the charge-off set or downEtryObjMap. Rows fed by other upstream
                    // entities are untouched in this pass.
                    for (int i = 0; i < rowExpsEtryColl.size(); i++) {
                        // Charge-off rows skip recalculation and keep their calculation value.
                        // Only price and amount are negated, so price 5 and amount 50 become -5
                        // and -50.
                        if (chargeOffEntryIds.contains(Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid")))) {
                            // charge-off bills carry the expense with the sign reversed
                            rowExpsEtryColl.get(i).set("r_priceval", rowExpsEtryColl.get(i).getBigDecimal("r_priceval").multiply(new BigDecimal(-1)));
                            rowExpsEtryColl.get(i).set("r_amount", rowExpsEtryColl.get(i).getBigDecimal("r_amount").multiply(new BigDecimal(-1)));
                        } else {
                            DynamicObject downEtryObj = downEtryObjMap.get(Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid")));
                            if (downEtryObj != null) {
                                // calcbase is read from the row's calculation type, so the row
                                // must carry one.
                                String calcbase = rowExpsEtryColl.get(i).getDynamicObject("r_caltype").getString("calcbase");
                                DynamicObject currency = rowExpsEtryColl.get(i).getDynamicObject("r_currency");
                                // With no currency the amount is rounded to 10 decimal places;
                                // with a currency, to its amtprecision.
                                int amtprecision = 10;
                                if (currency != null) {
                                    amtprecision = currency.getInt("amtprecision");
                                }
                                // Quantity base: the price is converted to the downstream unit,
                                // and the calculation value is the absolute downstream quantity.
                                // The amount is price times quantity, rounded half-up. A converted
                                // price of 2.5 and a downstream quantity of -4 give calculation
                                // value 4 and amount 10.00 at precision 2. Each continue leaves
                                // the row's remaining fields as they are at that point.
                                if ("qty".equals(calcbase)) {
                                    String materialPorp = ExpenseBillHelper.getBillFieldByMap(billEntity, "material", expsCtx.getBizBillFldMap());
                                    if (StringUtils.isEmpty(materialPorp)) {
                                        continue;
                                    }
                                    DynamicObject material = downEtryObj.getDynamicObject(materialPorp);
                                    if (material == null) {
                                        continue;
                                    }
                                    Long materialId = Long.valueOf(material.getLong("id"));
                                    String desUnitProp = ExpenseBillHelper.getBillFieldByMap(billEntity, "unit", expsCtx.getBizBillFldMap());
                                    if (StringUtils.isEmpty(desUnitProp)) {
                                        continue;
                                    }
                                    BigDecimal priceVal = BigDecimal.ZERO;
                                    DynamicObject srcUnit = rowExpsEtryColl.get(i).getDynamicObject("r_unit");
                                    BigDecimal oldPriceVal = rowExpsEtryColl.get(i).getBigDecimal("r_priceval");
                                    DynamicObject desUnit = downEtryObj.getDynamicObject(desUnitProp);
                                    // getDesQtyConv converts the per-unit price from the row's
                                    // unit to the downstream unit for this material.
                                    priceVal = ExpenseBillHelper.getDesQtyConv(materialId, srcUnit, oldPriceVal, desUnit);
                                    rowExpsEtryColl.get(i).set("r_priceval", priceVal);
                                    rowExpsEtryColl.get(i).set("r_unit", desUnit);
                                    String qtyProp = ExpenseBillHelper.getBillFieldByMap(billEntity, calcbase, expsCtx.getBizBillFldMap());
                                    if (StringUtils.isEmpty(qtyProp)) {
                                        continue;
                                    }
                                    BigDecimal calTypeVal = downEtryObj.getBigDecimal(qtyProp).abs();
                                    rowExpsEtryColl.get(i).set("r_caltypeval", calTypeVal);
                                    rowExpsEtryColl.get(i).set("r_amount", priceVal.multiply(calTypeVal).setScale(amtprecision, RoundingMode.HALF_UP));
                                }
                                // Amount base: the row price is a percentage of the downstream
                                // amountandtax. A downstream amount of -1,000 and a price of 3
                                // give calculation value 1,000 and amount 30.00 at precision 2.
                                // Dividing by 100 always terminates, so the unscaled divide cannot
                                // throw.
                                if ("amountandtax".equals(calcbase)) {
                                    String amountTaxProp = ExpenseBillHelper.getBillFieldByMap(billEntity, "amountandtax", expsCtx.getBizBillFldMap());
                                    if (StringUtils.isEmpty(amountTaxProp)) {
                                        continue;
                                    }
                                    BigDecimal downAmountAndTax = downEtryObj.getBigDecimal(amountTaxProp).abs();
                                    BigDecimal oldPriceVal = rowExpsEtryColl.get(i).getBigDecimal("r_priceval");
                                    rowExpsEtryColl.get(i).set("r_caltypeval", downAmountAndTax);
                                    rowExpsEtryColl.get(i).set("r_amount", downAmountAndTax.multiply(oldPriceVal).divide(new BigDecimal(100)).setScale(amtprecision, RoundingMode.HALF_UP));
                                }
                                // Empty base: the row price is prorated by the downstream share of
                                // the upstream entry's amount, and price and amount end up equal.
                                // Upstream amount 1,000, row price 50 and downstream amount 400
                                // give 20.00 at precision 2. A zero upstream amount sets both to
                                // zero instead of dividing.
                                if (StringUtils.isEmpty(calcbase)) {
                                    String downAmountTaxProp = ExpenseBillHelper.getBillFieldByMap(billEntity, "amountandtax", expsCtx.getBizBillFldMap());
                                    if (StringUtils.isEmpty(downAmountTaxProp)) {
                                        continue;
                                    }
                                    // The upstream entry comes from downUpEtryMap and its amount
                                    // from upAmtMap, which must hold it.
                                    Long upEtryID = downUpEtryMap.get(Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid")));
                                    BigDecimal upAmountAndTax = upAmtMap.get(upEtryID).abs();
                                    BigDecimal downAmountAndTax = downEtryObj.getBigDecimal(downAmountTaxProp).abs();
                                    BigDecimal oldPriceVal = rowExpsEtryColl.get(i).getBigDecimal("r_priceval");
                                    if (upAmountAndTax.compareTo(BigDecimal.ZERO) != 0) {
                                        BigDecimal priceVal = downAmountAndTax.multiply(oldPriceVal).divide(upAmountAndTax, amtprecision, RoundingMode.HALF_UP);
                                        rowExpsEtryColl.get(i).set("r_priceval", priceVal);
                                        rowExpsEtryColl.get(i).set("r_amount", priceVal);
                                    } else {
                                        rowExpsEtryColl.get(i).set("r_priceval", BigDecimal.ZERO);
                                        rowExpsEtryColl.get(i).set("r_amount", BigDecimal.ZERO);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return rowExpsEtryColl;
    }

    /**
     * Creates one expense bill per bill left in billEntryMap and saves them all together. Rows are
     * attached in ascending business entry id, headers come from the business bill, the status is
     * A and biztime is today. Numbers come from the code rule in one batch. For each bill, the
     * rows are summed into bill-level entries, checked, given sequence numbers and new ids, and
     * serialized per price type and currency into rowexpensejson_tag. Check failures are recorded
     * in the result map but do not stop the save.
     */
    private static void buildExpsBill(ExpenseCtx expsCtx, String bizBillEntity, DynamicObjectCollection rowExpsEtryColl, Map<Long, Set<Long>> billEntryMap, List<DynamicObject> bizBills) {
        if (rowExpsEtryColl == null || rowExpsEtryColl.size() == 0) {
            return;
        }
        MainEntityType expsEntityType = MetadataServiceHelper.getDataEntityType("msbd_expensebill");
        List<DynamicObject> expsColl = new ArrayList<>(8);
        Map<Long, String> bizBillNumMap = new HashMap<>(8);
        Map<Long, DynamicObject> bizBillOrgMap = new HashMap<>(8);
        // The business bill number and bizorg are read through the field map, once per loaded
        // bill.
        Iterator<DynamicObject> it = bizBills.iterator();
        while (it.hasNext()) {
            DynamicObject bizBill = it.next();
            bizBillNumMap.put(Long.valueOf(bizBill.getLong("id")), bizBill.getString(expsCtx.getBizBillFldMap().get("bizbillno")));
            bizBillOrgMap.put(Long.valueOf(bizBill.getLong("id")), bizBill.getDynamicObject(expsCtx.getBizBillFldMap().get("bizorg")));
        }
        // One pre-generated id per bill; k walks them in the order in which billEntryMap is
        // iterated.
        long[] expsIds = DBServiceHelper.genLongIds("msbd_expensebill", billEntryMap.size());
        int k = 0;
        for (Map.Entry<Long, Set<Long>> entryIdMap : billEntryMap.entrySet()) {
            Set<Long> entryIds = entryIdMap.getValue();
            DynamicObject exps = new DynamicObject(expsEntityType);
            // Sorting makes row order follow entry id: for entries {305, 301}, the rows of 301
            // come first.
            List<Long> entryIdList = new ArrayList<>(entryIds);
            Collections.sort(entryIdList);
            for (int n = 0; n < entryIdList.size(); n++) {
                // A nested scan of all rows for each entry. An upstream row copied to several
                // entries appears once per entry, thanks to the cloning in getRowExpsColl.
                for (int i = 0; i < rowExpsEtryColl.size(); i++) {
                    if (entryIdList.get(n).equals(Long.valueOf(rowExpsEtryColl.get(i).getLong("r_bizentryid")))) {
                        exps.getDynamicObjectCollection("rowexpenseentry").add(rowExpsEtryColl.get(i));
                    }
                }
            }
            // Header fields are looked up by the business bill id taken from billEntryMap, so the
            // number and org maps must hold that id.
            exps.set("id", Long.valueOf(expsIds[k]));
            exps.set("bizbillid", entryIdMap.getKey());
            exps.set("bizbillentity", bizBillEntity);
            exps.set("bizbillno", bizBillNumMap.get(entryIdMap.getKey()));
            exps.set("org", bizBillOrgMap.get(entryIdMap.getKey()));
            exps.set("billstatus", "A");
            // biztime is the current date from the time service, not the business bill's date.
            Date today = TimeServiceHelper.today();
            exps.set("biztime", today);
            expsColl.add(exps);
            k++;
        }
        if (expsColl == null || expsColl.size() <= 0) {
            return;
        }
        // Numbers are requested in one batch, with the first new bill as the code-rule context. An
        // empty result, or a count that differs from the number of bills, throws before anything
        // is saved.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("msbd_expensebill", expsColl.get(0), null, billEntryMap.size());
        if (ObjectUtils.isEmpty(numbers) || numbers.length != billEntryMap.size()) {
            throw new KDBizException(ResManager.loadKDString("费用清单编码生成异常，请检查编码规则。", "ExpenseService_10", "mpscmm-msbd-expense", new Object[0]));
        }
        int m = 0;
        Iterator<DynamicObject> it2 = expsColl.iterator();
        while (it2.hasNext()) {
            DynamicObject exps = it2.next();
            exps.set("billno", numbers[m]);
            m++;
        }
        Iterator<DynamicObject> it3 = expsColl.iterator();
        while (it3.hasNext()) {
            DynamicObject exps = it3.next();
            if (exps != null) {
                DynamicObjectCollection billExpsEtrys = exps.getDynamicObjectCollection("billexpenseentry");
                DynamicObjectCollection rowExpsEtrys = exps.getDynamicObjectCollection("rowexpenseentry");
                EntryType billExpEtryType = (EntryType) expsEntityType.getAllEntities().get("billexpenseentry");
                EntryType rowExpEtryType = (EntryType) expsEntityType.getAllEntities().get("rowexpenseentry");
                // The row sums feed rowExpsToBillEntry, which fills the bill-level entries from
                // the rows; expenseCheck then compares the two.
                Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEtrys);
                ExpenseBillHelper.rowExpsToBillEntry(billExpsEtrys, billExpEtryType, rowExpsEtrys, rowExpMap);
                // Runs before ids are assigned. It may reset out-of-range values to zero and
                // records messages, but the bill is still saved.
                expenseCheck(expsCtx, exps);
                // Fresh ids and 1-based sequence numbers replace whatever the rows carried over
                // from the upstream bill.
                long[] ids = DBServiceHelper.genLongIds("rowexpenseentry", rowExpsEtrys.size());
                for (int n = 0; n < rowExpsEtrys.size(); n++) {
                    rowExpsEtrys.get(n).set("seq", Integer.valueOf(n + 1));
                    rowExpsEtrys.get(n).set("id", Long.valueOf(ids[n]));
                }
                // Each bill-level entry stores, as JSON, the rows that share its price type and
                // currency by primary key; entries lacking either store no JSON. getRowExpsColl
                // and getUnProcessExpenseColl read this text back.
                for (int i = 0; i < billExpsEtrys.size(); i++) {
                    DynamicObjectCollection rowExpToStr = new DynamicObjectCollection();
                    DynamicObject priceType = billExpsEtrys.get(i).getDynamicObject("pricetype");
                    DynamicObject currency = billExpsEtrys.get(i).getDynamicObject("currency");
                    if (!(priceType == null || currency == null)) {
                        for (int j = 0; j < rowExpsEtrys.size(); j++) {
                            DynamicObject r_priceType = rowExpsEtrys.get(j).getDynamicObject("r_pricetype");
                            DynamicObject r_currency = rowExpsEtrys.get(j).getDynamicObject("r_currency");
                            if (!(r_priceType == null || r_currency == null || !priceType.getPkValue().equals(r_priceType.getPkValue()) || !currency.getPkValue().equals(r_currency.getPkValue()))) {
                                rowExpToStr.add(rowExpsEtrys.get(j));
                            }
                        }
                        if (rowExpToStr.size() > 0) {
                            String str = ExpenseBillHelper.DOToStr(rowExpToStr, rowExpEtryType);
                            billExpsEtrys.get(i).set("rowexpensejson_tag", str);
                        }
                    }
                }
                // A failure recorded earlier for this bill is kept. Success is set true only when
                // no result exists or the existing one is not false. The expense bill id is always
                // recorded.
                Map<String, Object> srvExpsMap = expsCtx.getExpenseResult().get(Long.valueOf(exps.getLong("bizbillid")));
                if (CommonUtils.isNull(srvExpsMap)) {
                    srvExpsMap = new HashMap<>(8);
                    srvExpsMap.put("success", Boolean.TRUE);
                    srvExpsMap.put("expensebillid", exps.get("id"));
                } else if (srvExpsMap.get("success") == null || ((Boolean) srvExpsMap.get("success")).booleanValue()) {
                    srvExpsMap.put("success", Boolean.TRUE);
                    srvExpsMap.put("expensebillid", exps.get("id"));
                } else {
                    srvExpsMap.put("expensebillid", exps.get("id"));
                }
                expsCtx.getExpenseResult().put(Long.valueOf(exps.getLong("bizbillid")), srvExpsMap);
            }
        }
        // A single save covers all the new bills of this call.
        SaveServiceHelper.save(expsColl.toArray(new DynamicObject[0]));
    }

    /**
     * Validates an expense bill without stopping the caller. Values outside the limits are reset
     * to zero, and each problem appends a line to the bill's result entry and sets success false.
     * Bill-level entries are checked for price, calculation value (not negative) and amount (not
     * zero). Row entries get the same checks and must also have an expense item with a non-zero
     * id. Finally, each bill-level amount is compared with the sum of the rows that share its
     * price type and currency.
     */
    public static void expenseCheck(ExpenseCtx expsCtx, DynamicObject expsBill) {
        BigDecimal maxValue = new BigDecimal("9999999999999");
        BigDecimal minValue = new BigDecimal("-9999999999999");
        DynamicObjectCollection billExpsEtrys = expsBill.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpsEtrys = expsBill.getDynamicObjectCollection("rowexpenseentry");
        // Fetched once. It is created on the first message and then reused, so all messages for
        // the bill build up in one map.
        Map<String, Object> srvExpsMap = expsCtx.getExpenseResult().get(Long.valueOf(expsBill.getLong("bizbillid")));
        if (billExpsEtrys != null && billExpsEtrys.size() > 0) {
            for (int i = 0; i < billExpsEtrys.size(); i++) {
                BigDecimal priceval = billExpsEtrys.get(i).getBigDecimal("priceval");
                String priceval_msg = "";
                if (maxValue.compareTo(priceval) < 0 || minValue.compareTo(priceval) > 0) {
                    priceval_msg = ResManager.loadKDString("整单费用页签，行号“%1$s”，价格值超出数值范围[-999999999999,999999999999]，请维护。\n", "ExpenseService_0", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(i + 1)});
                    billExpsEtrys.get(i).set("priceval", BigDecimal.ZERO);
                }
                BigDecimal caltypeval = billExpsEtrys.get(i).getBigDecimal("caltypeval");
                String caltypeval_msg = "";
                // The calculation value must lie between zero and the upper limit; negative values
                // are reset.
                if (maxValue.compareTo(caltypeval) < 0 || BigDecimal.ZERO.compareTo(caltypeval) > 0) {
                    caltypeval_msg = ResManager.loadKDString("整单费用页签，行号“%1$s”，计算依据值超出数值范围[0,999999999999]，请维护。\n", "ExpenseService_1", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(i + 1)});
                    billExpsEtrys.get(i).set("caltypeval", BigDecimal.ZERO);
                }
                BigDecimal amount = billExpsEtrys.get(i).getBigDecimal("amount");
                String amount_msg = "";
                // A zero amount is reported but left as it is. An amount beyond the limits is
                // reported and reset to zero.
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    amount_msg = ResManager.loadKDString("整单费用页签，行号“%1$s”，费用金额不能为空，请维护。\n", "ExpenseService_2", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(i + 1)});
                }
                if (maxValue.compareTo(amount) < 0 || minValue.compareTo(amount) > 0) {
                    amount_msg = ResManager.loadKDString("整单费用页签，行号“%1$s”，费用金额超出数值范围[-999999999999,999999999999]，请维护。\n", "ExpenseService_3", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(i + 1)});
                    billExpsEtrys.get(i).set("amount", BigDecimal.ZERO);
                }
                // The row messages are concatenated, and each one already ends with a newline.
                String msg = priceval_msg + caltypeval_msg + amount_msg;
                if (!StringUtils.isEmpty(msg)) {
                    if (CommonUtils.isNull(srvExpsMap)) {
                        srvExpsMap = new HashMap<>(8);
                        srvExpsMap.put("success", Boolean.FALSE);
                        srvExpsMap.put("message", msg);
                        srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                        srvExpsMap.put("expensebillid", expsBill.get("id"));
                        srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                    } else {
                        srvExpsMap.put("success", Boolean.FALSE);
                        if (srvExpsMap.get("message") != null) {
                            srvExpsMap.put("message", srvExpsMap.get("message") + msg);
                        } else {
                            srvExpsMap.put("message", msg);
                        }
                        srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                        srvExpsMap.put("expensebillid", expsBill.get("id"));
                        srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                    }
                    expsCtx.getExpenseResult().put(Long.valueOf(expsBill.getLong("bizbillid")), srvExpsMap);
                }
            }
        }
        if (rowExpsEtrys != null && rowExpsEtrys.size() > 0) {
            for (int j = 0; j < rowExpsEtrys.size(); j++) {
                BigDecimal r_priceval = rowExpsEtrys.get(j).getBigDecimal("r_priceval");
                String r_priceval_msg = "";
                if (maxValue.compareTo(r_priceval) < 0 || minValue.compareTo(r_priceval) > 0) {
                    r_priceval_msg = ResManager.loadKDString("行费用页签，行号“%1$s”，价格值超出数值范围[-999999999999,999999999999]，请维护。\n", "ExpenseService_4", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(j + 1)});
                    rowExpsEtrys.get(j).set("r_priceval", BigDecimal.ZERO);
                }
                BigDecimal r_caltypeval = rowExpsEtrys.get(j).getBigDecimal("r_caltypeval");
                String r_caltypeval_msg = "";
                if (maxValue.compareTo(r_caltypeval) < 0 || BigDecimal.ZERO.compareTo(r_caltypeval) > 0) {
                    r_caltypeval_msg = ResManager.loadKDString("行费用页签，行号“%1$s”，计算依据值超出数值范围[0,999999999999]，请维护。\n", "ExpenseService_5", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(j + 1)});
                    rowExpsEtrys.get(j).set("r_caltypeval", BigDecimal.ZERO);
                }
                BigDecimal r_amount = rowExpsEtrys.get(j).getBigDecimal("r_amount");
                String r_amount_msg = "";
                if (r_amount.compareTo(BigDecimal.ZERO) == 0) {
                    r_amount_msg = ResManager.loadKDString("行费用页签，行号“%1$s”，费用金额不能为空，请维护。\n", "ExpenseService_6", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(j + 1)});
                }
                if (maxValue.compareTo(r_amount) < 0 || minValue.compareTo(r_amount) > 0) {
                    r_amount_msg = ResManager.loadKDString("行费用页签，行号“%1$s”，费用金额超出数值范围[-999999999999,999999999999]，请维护。\n", "ExpenseService_7", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(j + 1)});
                    rowExpsEtrys.get(j).set("r_amount", BigDecimal.ZERO);
                }
                DynamicObject r_expsItem = rowExpsEtrys.get(j).getDynamicObject("r_expsitm");
                String r_expsitem_msg = "";
                // A missing expense item, or one with id zero, is reported, and the row keeps its
                // empty item.
                if (r_expsItem == null || r_expsItem.getLong("id") == 0) {
                    r_expsitem_msg = ResManager.loadKDString("行费用页签，行号“%1$s”，费用项目不能为空，请维护。\n", "ExpenseService_11", "mpscmm-msbd-expense", new Object[]{Integer.valueOf(j + 1)});
                }
                String msg = r_priceval_msg + r_caltypeval_msg + r_amount_msg + r_expsitem_msg;
                if (!StringUtils.isEmpty(msg)) {
                    if (CommonUtils.isNull(srvExpsMap)) {
                        srvExpsMap = new HashMap<>(8);
                        srvExpsMap.put("success", Boolean.FALSE);
                        srvExpsMap.put("message", msg);
                        srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                        srvExpsMap.put("expensebillid", expsBill.get("id"));
                        srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                    } else {
                        srvExpsMap.put("success", Boolean.FALSE);
                        if (srvExpsMap.get("message") != null) {
                            srvExpsMap.put("message", srvExpsMap.get("message") + msg);
                        } else {
                            srvExpsMap.put("message", msg);
                        }
                        srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                        srvExpsMap.put("expensebillid", expsBill.get("id"));
                        srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                    }
                    expsCtx.getExpenseResult().put(Long.valueOf(expsBill.getLong("bizbillid")), srvExpsMap);
                }
            }
        }
        if (billExpsEtrys != null && billExpsEtrys.size() > 0) {
            // Keys of rowExpMap are the price type id and currency id joined by &, matching
            // billExpMapKey below.
            Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEtrys);
            for (int k = 0; k < billExpsEtrys.size(); k++) {
                DynamicObject priceTypeObj = billExpsEtrys.get(k).getDynamicObject("pricetype");
                // A bill-level entry without a price type or currency ends the whole comparison,
                // so later entries are not compared.
                if (priceTypeObj == null) {
                    return;
                }
                DynamicObject currencyObj = billExpsEtrys.get(k).getDynamicObject("currency");
                if (currencyObj == null) {
                    return;
                }
                String priceType = priceTypeObj.getPkValue().toString();
                String currency = currencyObj.getPkValue().toString();
                String billExpMapKey = priceType + "&" + currency;
                BigDecimal amount = billExpsEtrys.get(k).getBigDecimal("amount");
                // Only price type and currency pairs that occur among the rows are compared. A
                // bill-level amount of 100 against a row sum of 90 adds a message naming both
                // numbers.
                if (rowExpMap.get(billExpMapKey) != null) {
                    BigDecimal r_amount = (BigDecimal) rowExpMap.get(billExpMapKey).get("amount");
                    if (amount != null && amount.compareTo(r_amount) != 0) {
                        String priceTypeName = priceTypeObj.getLocaleString("name").toString();
                        String msg = ResManager.loadKDString("整单费用页签，价格类型“%1$s”的费用金额（%2$s）与行费用（%3$s）不相等，请维护。", "ExpenseService_8", "mpscmm-msbd-expense", new Object[]{priceTypeName, amount, r_amount});
                        if (CommonUtils.isNull(srvExpsMap)) {
                            srvExpsMap = new HashMap<>(8);
                            srvExpsMap.put("success", Boolean.FALSE);
                            srvExpsMap.put("message", msg);
                            srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                            srvExpsMap.put("expensebillid", expsBill.get("id"));
                            srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                        } else {
                            srvExpsMap.put("success", Boolean.FALSE);
                            if (srvExpsMap.get("message") != null) {
                                srvExpsMap.put("message", srvExpsMap.get("message") + msg);
                            } else {
                                srvExpsMap.put("message", msg);
                            }
                            srvExpsMap.put("billentity", expsBill.get("bizbillentity"));
                            srvExpsMap.put("expensebillid", expsBill.get("id"));
                            srvExpsMap.put("bizbillno", expsBill.get("bizbillno"));
                        }
                        expsCtx.getExpenseResult().put(Long.valueOf(expsBill.getLong("bizbillid")), srvExpsMap);
                    }
                }
            }
        }
    }

    /**
     * Refreshes existing expense bills from the current business bills. Rows are restored from the
     * stored JSON and sorted, and rows for business entries that no longer exist are removed.
     * getProcessedExpenseColl updates the rest from the entries. Each bill is then checked, its
     * rows are serialized again, and all bills are saved together. Entries added to a business
     * bill after its expense bill was built get no rows here.
     */
    private static void expenseReCalculate(ExpenseCtx expsCtx, String bizBillEntity, Set<Long> bizBillIds, List<DynamicObject> bizBills, List<DynamicObject> expenseBills) {
        List<DynamicObject> expenseBillColl = getUnProcessExpenseColl(bizBillIds, expenseBills);
        if (CommonUtils.isNull(expenseBillColl)) {
            return;
        }
        Map<Long, Set<Long>> expsBizBillEntryIdMap = new HashMap<>(8);
        Map<Long, Set<Long>> expsBizBillEntryIdMap2 = getBizBillEntryFromExps(expsBizBillEntryIdMap, expenseBillColl);
        Map<Long, Set<Long>> bizBillEntryIdMap = new HashMap<>(8);
        Map<Long, Set<Long>> bizBillEntryIdMap2 = getBillEntryFromBiz(expsCtx, bizBillEntryIdMap, bizBillEntity, bizBillIds, bizBills);
        // A null or empty result means there is no billentry mapping or there are no business
        // entries, so nothing is recalculated.
        if (bizBillEntryIdMap2 == null || bizBillEntryIdMap2.size() == 0) {
            return;
        }
        // entries that are in the expense bill but no longer in the business bill
        Set<Long> delBillEntryIds = new HashSet<>(8);
        // Accumulates, per bill, the entry ids on the expense bill that the business bill no
        // longer has. Expense rows on entries {11, 12, 13} against business entries {11, 13} leave
        // 12.
        for (Map.Entry<Long, Set<Long>> expsMap : expsBizBillEntryIdMap2.entrySet()) {
            Long bizBillId = expsMap.getKey();
            Set<Long> bizBillEntryIds_exps = expsMap.getValue();
            Set<Long> bizBillEntryIds = bizBillEntryIdMap2.get(bizBillId);
            delBillEntryIds = getIdSet(bizBillEntryIds_exps, delBillEntryIds);
            delBillEntryIds.removeAll(bizBillEntryIds);
        }
        if (delBillEntryIds.size() > 0) {
            // The id set is shared, so rows are removed from every expense bill that points at one
            // of these entries.
            delRowExpsByEntryIds(expenseBillColl, delBillEntryIds);
        }
        // Updates rows and bill-level entries in place; the list keeps its size, so the check
        // below only guards against null.
        getProcessedExpenseColl(expsCtx, expenseBillColl, bizBills);
        if (expenseBillColl == null || expenseBillColl.size() <= 0) {
            return;
        }
        Iterator<DynamicObject> it = expenseBillColl.iterator();
        while (it.hasNext()) {
            DynamicObject exps = it.next();
            if (exps != null) {
                DynamicObjectCollection billExpsEtrys = exps.getDynamicObjectCollection("billexpenseentry");
                DynamicObjectCollection rowExpsEtrys = exps.getDynamicObjectCollection("rowexpenseentry");
                EntryType rowExpEtryType = (EntryType) rowExpsEtrys.getDynamicObjectType();
                // The check runs before serializing, so any values it resets are what goes into
                // the JSON.
                expenseCheck(expsCtx, exps);
                // The same per price type and currency serialization as in buildExpsBill, which
                // keeps the stored JSON in step with the rows.
                for (int i = 0; i < billExpsEtrys.size(); i++) {
                    DynamicObjectCollection rowExpToStr = new DynamicObjectCollection();
                    DynamicObject priceType = billExpsEtrys.get(i).getDynamicObject("pricetype");
                    DynamicObject currency = billExpsEtrys.get(i).getDynamicObject("currency");
                    if (!(priceType == null || currency == null)) {
                        for (int j = 0; j < rowExpsEtrys.size(); j++) {
                            DynamicObject r_priceType = rowExpsEtrys.get(j).getDynamicObject("r_pricetype");
                            DynamicObject r_currency = rowExpsEtrys.get(j).getDynamicObject("r_currency");
                            if (!(r_priceType == null || r_currency == null || !priceType.getPkValue().equals(r_priceType.getPkValue()) || !currency.getPkValue().equals(r_currency.getPkValue()))) {
                                rowExpToStr.add(rowExpsEtrys.get(j));
                            }
                        }
                        if (rowExpToStr.size() > 0) {
                            String str = ExpenseBillHelper.DOToStr(rowExpToStr, rowExpEtryType);
                            billExpsEtrys.get(i).set("rowexpensejson_tag", str);
                        }
                    }
                }
            }
        }
        // Saves all recalculated bills at once; check failures only mark the result map.
        SaveServiceHelper.save(expenseBillColl.toArray(new DynamicObject[0]));
    }

    /**
     * Restores each expense bill's rows from the JSON on its bill-level entries, appending them to
     * the bill's loaded rowexpenseentry collection. It then replaces that collection with one
     * sorted by row id. If nothing could be keyed, the unsorted collection stays. The row type is
     * taken from the first bill.
     */
    private static List<DynamicObject> getUnProcessExpenseColl(Set<Long> bizBillIds, List<DynamicObject> expenseBills) {
        if (expenseBills.size() > 0) {
            EntryType rowExpEtryType = (EntryType) expenseBills.get(0).getDynamicObjectCollection("rowexpenseentry").getDynamicObjectType();
            for (int i = 0; i < expenseBills.size(); i++) {
                DynamicObjectCollection billExpsEntrys = expenseBills.get(i).getDynamicObjectCollection("billexpenseentry");
                DynamicObjectCollection rowExpsEtryColl = expenseBills.get(i).getDynamicObjectCollection("rowexpenseentry");
                Iterator<DynamicObject> it = billExpsEntrys.iterator();
                while (it.hasNext()) {
                    DynamicObject billExpsEntry = it.next();
                    ExpenseBillHelper.strToDynamicObjectColl(billExpsEntry.getString("rowexpensejson_tag"), rowExpsEtryColl, rowExpEtryType);
                }
                if (rowExpsEtryColl != null && rowExpsEtryColl.size() > 0) {
                    // Ids are sorted ascending and rows are fetched by id, so row order becomes id
                    // order: for ids {900, 850}, row 850 comes first.
                    List<Long> rowExpsEntryIdList = new ArrayList<>(rowExpsEtryColl.size());
                    Map<Long, DynamicObject> rowExpsMap = new HashMap<>(8);
                    for (int j = 0; j < rowExpsEtryColl.size(); j++) {
                        rowExpsEntryIdList.add(Long.valueOf(rowExpsEtryColl.get(j).getLong("id")));
                        rowExpsMap.put(Long.valueOf(rowExpsEtryColl.get(j).getLong("id")), rowExpsEtryColl.get(j));
                    }
                    Collections.sort(rowExpsEntryIdList);
                    DynamicObjectCollection sortedRowExpsEntryColl = new DynamicObjectCollection();
                    for (int n = 0; n < rowExpsEntryIdList.size(); n++) {
                        DynamicObject rowExps = rowExpsMap.get(rowExpsEntryIdList.get(n));
                        if (rowExps != null) {
                            sortedRowExpsEntryColl.add(rowExps);
                        }
                    }
                    if (sortedRowExpsEntryColl.size() == 0) {
                        sortedRowExpsEntryColl = rowExpsEtryColl;
                    }
                    expenseBills.get(i).set("rowexpenseentry", sortedRowExpsEntryColl);
                }
            }
        }
        return expenseBills;
    }

    /**
     * Collects, per business bill id, the business entry ids that the expense bill's rows point at
     * through r_bizentryid.
     */
    private static Map<Long, Set<Long>> getBizBillEntryFromExps(Map<Long, Set<Long>> expsBizBillEntryIdMap, List<DynamicObject> expenseBillColl) {
        Iterator<DynamicObject> it = expenseBillColl.iterator();
        while (it.hasNext()) {
            DynamicObject expenseBill = it.next();
            DynamicObjectCollection rowExpsEtryColl = expenseBill.getDynamicObjectCollection("rowexpenseentry");
            Iterator<DynamicObject> it2 = rowExpsEtryColl.iterator();
            while (it2.hasNext()) {
                DynamicObject rowExpsEtry = it2.next();
                if (!CommonUtils.isNull(expsBizBillEntryIdMap.get(Long.valueOf(expenseBill.getLong("bizbillid"))))) {
                    expsBizBillEntryIdMap.get(Long.valueOf(expenseBill.getLong("bizbillid"))).add(Long.valueOf(rowExpsEtry.getLong("r_bizentryid")));
                } else {
                    Set<Long> entryIds = new HashSet<>(8);
                    entryIds.add(Long.valueOf(rowExpsEtry.getLong("r_bizentryid")));
                    expsBizBillEntryIdMap.put(Long.valueOf(expenseBill.getLong("bizbillid")), entryIds);
                }
            }
        }
        return expsBizBillEntryIdMap;
    }

    /**
     * Collects, per business bill id, the ids of its current entries. Returns null when the field
     * map has no billentry mapping, which stops the recalculation.
     */
    private static Map<Long, Set<Long>> getBillEntryFromBiz(ExpenseCtx expsCtx, Map<Long, Set<Long>> bizBillEntryIdMap, String bizBillEntity, Set<Long> bizBillIds, List<DynamicObject> bizBills) {
        String billEntryStr = expsCtx.getBizBillFldMap().get("billentry");
        if (StringUtils.isEmpty(billEntryStr)) {
            return null;
        }
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection entryColl = bizBill.getDynamicObjectCollection(ExpenseBillHelper.getBillFieldByMap(bizBillEntity, billEntryStr, expsCtx.getBizBillFldMap()));
            Iterator<DynamicObject> it = entryColl.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                if (!CommonUtils.isNull(bizBillEntryIdMap.get(Long.valueOf(bizBill.getLong("id"))))) {
                    bizBillEntryIdMap.get(Long.valueOf(bizBill.getLong("id"))).add(Long.valueOf(entry.getLong("id")));
                } else {
                    Set<Long> entryIds = new HashSet<>(8);
                    entryIds.add(Long.valueOf(entry.getLong("id")));
                    bizBillEntryIdMap.put(Long.valueOf(bizBill.getLong("id")), entryIds);
                }
            }
        }
        return bizBillEntryIdMap;
    }

    /**
     * Removes from every expense bill the rows whose r_bizentryid is in the set, and returns the
     * same list.
     */
    private static List<DynamicObject> delRowExpsByEntryIds(List<DynamicObject> expenseBillColl, Set<Long> delBillEntryIds) {
        Iterator<DynamicObject> it = expenseBillColl.iterator();
        while (it.hasNext()) {
            DynamicObject expenseBill = it.next();
            DynamicObjectCollection rowExpsEtryColl = expenseBill.getDynamicObjectCollection("rowexpenseentry");
            DynamicObjectCollection needRemove = new DynamicObjectCollection();
            Iterator<DynamicObject> it2 = rowExpsEtryColl.iterator();
            while (it2.hasNext()) {
                DynamicObject rowExpsEtry = it2.next();
                if (delBillEntryIds.contains(Long.valueOf(rowExpsEtry.getLong("r_bizentryid")))) {
                    needRemove.add(rowExpsEtry);
                }
            }
            if (needRemove.size() > 0) {
                rowExpsEtryColl.removeAll(needRemove);
            }
        }
        return expenseBillColl;
    }

    /**
     * For each bill in newBillEntryIdMap, keeps only the entries that the im_purinbill BOTP link
     * records trace to a source. The sets of newBillEntryIdMap are narrowed in place and also put
     * into newEntryBotp.
     */
    private static Map<Long, Set<Long>> getNewEntryByBotp(Map<Long, Set<Long>> newEntryBotp, Map<Long, Set<Long>> newBillEntryIdMap) {
        Long[] bizBillIdList = new Long[newBillEntryIdMap.size()];
        int m = 0;
        for (Map.Entry<Long, Set<Long>> entryIds : newBillEntryIdMap.entrySet()) {
            bizBillIdList[m] = entryIds.getKey();
            m++;
        }
        Map<Long, List<BFRow>> dirtSourcBills = BFTrackerServiceHelper.findDirtSourceBills("im_purinbill", bizBillIdList);
        Map<Long, Set<Long>> entryMap_botp = new HashMap<>(8);
        getBotpEntrys(dirtSourcBills, entryMap_botp);
        for (Map.Entry<Long, Set<Long>> newBillEntry : newBillEntryIdMap.entrySet()) {
            Set<Long> billEntry = newBillEntry.getValue();
            Set<Long> botpEntry = entryMap_botp.get(newBillEntry.getKey());
            billEntry.retainAll(botpEntry);
            newEntryBotp.put(newBillEntry.getKey(), billEntry);
        }
        return newEntryBotp;
    }

    /**
     * Maps each traced bill id to the downstream entry ids of its BOTP rows.
     */
    private static Map<Long, Set<Long>> getBotpEntrys(Map<Long, List<BFRow>> dirtSourcBills, Map<Long, Set<Long>> entryMap) {
        for (Map.Entry<Long, List<BFRow>> dirtSourcBill : dirtSourcBills.entrySet()) {
            Long billId = dirtSourcBill.getKey();
            List<BFRow> BFRows = dirtSourcBill.getValue();
            for (int i = 0; i < BFRows.size(); i++) {
                BFRow row = BFRows.get(i);
                Long entryId = row.getId().getEntryId();
                if (CommonUtils.isNull(entryMap.get(billId))) {
                    Set<Long> entryIds = new HashSet<>(8);
                    entryIds.add(entryId);
                    entryMap.put(billId, entryIds);
                } else {
                    entryMap.get(billId).add(entryId);
                }
            }
        }
        return entryMap;
    }

    /**
     * Refreshes each row from the business entry it points at. The refresh covers the calculation
     * value and derived amounts, the unit for quantity-based rows, the material and the settlement
     * org. It drops the expense item when the item does not fit a new settlement org. Rows whose
     * entry is gone are left unchanged. The bill-level entries are then rebuilt from the rows and
     * the result entry is written.
     */
    private static void getProcessedExpenseColl(ExpenseCtx expsCtx, List<DynamicObject> expenseBillColl, List<DynamicObject> bizBills) {
        if (CommonUtils.isNull(expenseBillColl) || expenseBillColl.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> bizEntryObjMap = new HashMap<>(8);
        Iterator<DynamicObject> it = bizBills.iterator();
        while (it.hasNext()) {
            DynamicObjectCollection bizBillEntrys = it.next().getDynamicObjectCollection(expsCtx.getBizBillFldMap().get("billentry"));
            Iterator<DynamicObject> it2 = bizBillEntrys.iterator();
            while (it2.hasNext()) {
                DynamicObject bizEntry = it2.next();
                Long bizEntryId = Long.valueOf(bizEntry.getLong("id"));
                bizEntryObjMap.put(bizEntryId, bizEntry);
            }
        }
        // All the bills come from one business entity, so the first bill's bizbillentity serves
        // for all field lookups.
        String srcEntity = expenseBillColl.get(0).getString("bizbillentity");
        // A trace span covers the refresh loop and is closed by try-with-resources, even when the
        // loop throws.
        try (TraceSpan span = Tracer.create("ExpenseService", "getProcessedExpenseColl")) {
            for (int i = 0; i < expenseBillColl.size(); i++) {
                DynamicObjectCollection rowExpsEtryColl = expenseBillColl.get(i).getDynamicObjectCollection("rowexpenseentry");
                if (rowExpsEtryColl != null) {
                    Object objId = expenseBillColl.get(i).get("bizbillid");
                    for (int j = 0; j < rowExpsEtryColl.size(); j++) {
                        DynamicObject r_calType = rowExpsEtryColl.get(j).getDynamicObject("r_caltype");
                        // Each row must have a calculation type, because it is read without a null
                        // check.
                        String fld = r_calType.getString("calcbase");
                        BigDecimal calTypeVal = BigDecimal.ZERO;
                        Long expsBizEntryId = Long.valueOf(rowExpsEtryColl.get(j).getLong("r_bizentryid"));
                        DynamicObject bizEntryObj = bizEntryObjMap.get(expsBizEntryId);
                        if (bizEntryObj != null) {
                            // The calculation value becomes the absolute value of the mapped
                            // business field, and expsCalculate then recomputes the row from it.
                            // With base qty, an entry quantity of -6 sets the value to 6. A
                            // missing mapping leaves the old value and adds a message once for
                            // each affected row.
                            if (!StringUtils.isEmpty(fld)) {
                                String fldName = ExpenseBillHelper.getBillFieldByMap(srcEntity, fld, expsCtx.getBizBillFldMap());
                                boolean isExistFldMap = isExistFieldMap(expsCtx, fld, fldName, expenseBillColl.get(i), srcEntity);
                                if (isExistFldMap) {
                                    calTypeVal = bizEntryObj.getBigDecimal(fldName).abs();
                                    rowExpsEtryColl.get(j).set("r_caltypeval", calTypeVal);
                                    ExpenseBillHelper.expsCalculate(rowExpsEtryColl.get(j));
                                }
                            }
                            // Quantity rows also take the entry's unit, but only when unit is
                            // mapped.
                            if ("qty".equals(fld)) {
                                String unitFldName = ExpenseBillHelper.getBillFieldByMap(srcEntity, "unit", expsCtx.getBizBillFldMap());
                                boolean isExistFldMap = isExistFieldMap(expsCtx, "unit", unitFldName, expenseBillColl.get(i), srcEntity);
                                if (isExistFldMap) {
                                    rowExpsEtryColl.get(j).set("r_unit", bizEntryObj.getDynamicObject(unitFldName));
                                }
                            }
                            String matFld = ExpenseBillHelper.getBillFieldByMap(srcEntity, "material", expsCtx.getBizBillFldMap());
                            DynamicObject mat = bizEntryObj.getDynamicObject(matFld);
                            if (mat != null) {
                                // r_mat holds the material's masterid object and r_matnum holds
                                // that object's number, not the entry's material itself.
                                DynamicObject matMaster = bizEntryObj.getDynamicObject(matFld).getDynamicObject("masterid");
                                rowExpsEtryColl.get(j).set("r_matnum", matMaster.get("number"));
                                rowExpsEtryColl.get(j).set("r_mat", matMaster);
                            }
                            String settleOrgStr = ExpenseBillHelper.getBillFieldByMap(srcEntity, "settleorg", expsCtx.getBizBillFldMap());
                            // Settlement orgs are reconciled only when the entity maps settleorg.
                            if (!StringUtils.isEmpty(settleOrgStr)) {
                                DynamicObject bizSettleOrg = bizEntryObj.getDynamicObject(settleOrgStr);
                                DynamicObject expsSettleOrg = rowExpsEtryColl.get(j).getDynamicObject("r_settleorg");
                                // settlement org changed: keep the expense item only if it is usable in the new org
                                if ((bizSettleOrg == null || expsSettleOrg == null || bizSettleOrg.getLong("id") != expsSettleOrg.getLong("id")) && (bizSettleOrg != null || expsSettleOrg != null)) {
                                    DynamicObject expsItem = rowExpsEtryColl.get(j).getDynamicObject("r_expsitm");
                                    // With no expense item, the row simply takes the new org. A
                                    // row with neither an item nor a new org keeps its old org.
                                    if (expsItem == null && bizSettleOrg != null) {
                                        rowExpsEtryColl.get(j).set("r_settleorg", bizSettleOrg);
                                    }
                                    // The business entry has no org, so both the org and the item
                                    // are cleared.
                                    if (expsItem != null && bizSettleOrg == null) {
                                        rowExpsEtryColl.get(j).set("r_settleorg", null);
                                        rowExpsEtryColl.get(j).set("r_expsitm", null);
                                    }
                                    // The item survives only if it is an enabled leaf item visible
                                    // to the new org under the er_expenseitemedit base-data
                                    // filter. Either way, the row moves to the new org.
                                    if (expsItem != null && bizSettleOrg != null) {
                                        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", Long.valueOf(bizSettleOrg.getLong("id")));
                                        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
                                        QFilter enableFilter = new QFilter("enable", "=", "1");
                                        QFilter expsItemFilter = new QFilter("id", "=", Long.valueOf(expsItem.getLong("id")));
                                        boolean isExist = QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{baseDataFilter.and(isLeafFilter).and(enableFilter).and(expsItemFilter)});
                                        if (!isExist) {
                                            rowExpsEtryColl.get(j).set("r_expsitm", null);
                                        }
                                        rowExpsEtryColl.get(j).set("r_settleorg", bizSettleOrg);
                                    }
                                }
                            }
                        }
                    }
                    // Rebuilds the bill-level entries from the refreshed rows with the same
                    // helpers as buildExpsBill.
                    DynamicObjectCollection billExpEntrys = expenseBillColl.get(i).getDynamicObjectCollection("billexpenseentry");
                    if (billExpEntrys != null) {
                        EntryType billExpEtryType = (EntryType) billExpEntrys.getDynamicObjectType();
                        Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEtryColl);
                        ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpsEtryColl, rowExpMap);
                    }
                    // A missing entry becomes a success with an empty message. An existing
                    // successful entry gets the ids, and an existing failed one is left as it is.
                    // Every result map built in this file sets success, which the cast relies on.
                    Map<String, Object> srvExpsMap = expsCtx.getExpenseResult().get((Long) objId);
                    if (CommonUtils.isNull(srvExpsMap)) {
                        srvExpsMap = new HashMap<>(8);
                        srvExpsMap.put("success", Boolean.TRUE);
                        srvExpsMap.put("message", "");
                        srvExpsMap.put("expensebillid", expenseBillColl.get(i).get("id"));
                        srvExpsMap.put("bizbillno", expenseBillColl.get(i).get("bizbillno"));
                    } else if (((Boolean) srvExpsMap.get("success")).booleanValue()) {
                        srvExpsMap.put("expensebillid", expenseBillColl.get(i).get("id"));
                        srvExpsMap.put("bizbillno", expenseBillColl.get(i).get("bizbillno"));
                    }
                    expsCtx.getExpenseResult().put((Long) objId, srvExpsMap);
                }
            }
        }
    }

    /**
     * Returns true when the mapped property name is not empty. Otherwise it reports the unmapped
     * field, using the entity alias and field alias when they exist. It then marks the business
     * bill of this expense bill as failed and returns false.
     */
    private static boolean isExistFieldMap(ExpenseCtx expsCtx, String modelFldProp, String billFldProp, DynamicObject expenseBill, String billEntity) {
        if (!StringUtils.isEmpty(billFldProp)) {
            return true;
        }
        String billEntityName = ExpenseBillHelper.getEntityAlias(billEntity);
        String billEntityStr = billEntity;
        if (!StringUtils.isEmpty(billEntityName)) {
            billEntityStr = billEntityName;
        }
        String modelFldPropName = ExpenseBillHelper.getPropertyAlias(modelFldProp);
        String modelFldPropStr = modelFldProp;
        if (!StringUtils.isEmpty(modelFldPropName)) {
            modelFldPropStr = modelFldPropName;
        }
        String msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。", "ExpenseService_9", "mpscmm-msbd-expense", new Object[]{billEntityStr, modelFldPropStr});
        // The result entry is found by the expense bill's bizbillid. The method is called once per
        // row, so a missing mapping repeats the message for each row it affects.
        Map<String, Object> srvExpsMap = expsCtx.getExpenseResult().get(expenseBill.get("bizbillid"));
        if (CommonUtils.isNull(srvExpsMap)) {
            srvExpsMap = new HashMap<>(8);
            srvExpsMap.put("success", Boolean.FALSE);
            srvExpsMap.put("message", msg);
            srvExpsMap.put("billentity", billEntity);
            srvExpsMap.put("expensebillid", expenseBill.get("id"));
            srvExpsMap.put("bizbillno", expenseBill.get("bizbillno"));
        } else {
            srvExpsMap.put("success", Boolean.FALSE);
            if (srvExpsMap.get("message") != null) {
                srvExpsMap.put("message", srvExpsMap.get("message") + msg);
            } else {
                srvExpsMap.put("message", msg);
            }
            srvExpsMap.put("billentity", billEntity);
            srvExpsMap.put("expensebillid", expenseBill.get("id"));
            srvExpsMap.put("bizbillno", expenseBill.get("bizbillno"));
        }
        expsCtx.getExpenseResult().put((Long) expenseBill.get("bizbillid"), srvExpsMap);
        return false;
    }

    /**
     * Adds every element of srcSet to rsltSet and returns rsltSet itself, the same object that was
     * passed in.
     */
    private static Set<Long> getIdSet(Set<Long> srcSet, Set<Long> rsltSet) {
        for (Long src : srcSet) {
            rsltSet.add(src);
        }
        return rsltSet;
    }
}
