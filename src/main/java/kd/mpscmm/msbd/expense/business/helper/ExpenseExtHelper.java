/*
 * Works out, for business bills of known types, which bill entries carry a flag and how each entry
 * links back to its upstream source entry, for use in expense pricing. getExtBizPops names the
 * extra properties to load for a bill type: invscheme, isvirtualbill, supplier or customer,
 * supplytrans, and the billentry source and main-bill fields. getIsCarry and getExtUpDownRelation
 * are the methods that read those properties. getExtSourceInfo maps the three inventory bill types
 * to their entry source-field names. getExtUpDownRelation builds relations only when that mapping
 * holds all three keys, and it writes its results into maps owned by the caller's
 * UpDownBizRelation.
 */
package kd.mpscmm.msbd.expense.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.pojo.UpDownBizRelation;

/**
 * Holds only static methods and no fields, so any state lives in the arguments or in the
 * UpDownBizRelation maps that getExtUpDownRelation fills.
 */
public class ExpenseExtHelper {

    /**
     * Returns a map from bill id to a map from entry id to a carry flag, with rules chosen by
     * bizBillEntity. It returns null for an empty entity name or an empty bill list, and an empty
     * map for an entity type not listed below.
     */
    public static Map<Long, Map<Long, Boolean>> getIsCarry(String bizBillEntity, List<DynamicObject> bizBills) {
    	if(StringUtils.isEmpty(bizBillEntity) || bizBills == null || bizBills.size() == 0) {return null;}
    	Map<Long, Map<Long, Boolean>> carryMap = new HashMap<>(8);
    	// For a purchase order, an entry sourced from a sales order gets false and every other
    	// entry gets true. For example, entries with srcbillentity sm_salorder and empty give
    	// false and true.
    	if("pm_purorderbill".equals(bizBillEntity)) {
        	String srcBillEntity;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");//采购订单
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			srcBillEntity = entry.getString("srcbillentity");
        			entryId = entry.getLong("id");
        			// The first entry seen for a bill creates that bill's inner map, and later
        			// entries are added to it. Bills repeated in the list share one inner map, and
        			// a repeated entry id keeps the last flag written.
        			if(CommonUtils.isNull(carryMap.get(bizBillId))) {
        				Map<Long, Boolean> entryCarryMap = new HashMap<>(8);
        				if("sm_salorder".equals(srcBillEntity)) {
        					entryCarryMap.put(entryId, false);
        				}else {
        					entryCarryMap.put(entryId, true);
        				}
        				carryMap.put(bizBillId, entryCarryMap);
        			}else {
        				if("sm_salorder".equals(srcBillEntity)) {
        					carryMap.get(bizBillId).put(entryId, false);
        				}else {
        					carryMap.get(bizBillId).put(entryId, true);
        				}
        			}
        		}
        	}
    	}else if("sm_salorder".equals(bizBillEntity)) {
        	// Mirrors the purchase order case: an entry sourced from a purchase order gets false
        	// and every other entry gets true.
        	String srcBillEntity;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");//销售订单
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			srcBillEntity = entry.getString("srcbillentity");
        			entryId = entry.getLong("id");
        			if(CommonUtils.isNull(carryMap.get(bizBillId))) {
        				Map<Long, Boolean> entryCarryMap = new HashMap<>(8);
        				if("pm_purorderbill".equals(srcBillEntity)) {
        					entryCarryMap.put(entryId, false);
        				}else {
        					entryCarryMap.put(entryId, true);
        				}
        				carryMap.put(bizBillId, entryCarryMap);
        			}else {
        				if("pm_purorderbill".equals(srcBillEntity)) {
        					carryMap.get(bizBillId).put(entryId, false);
        				}else {
        					carryMap.get(bizBillId).put(entryId, true);
        				}
        			}
        		}
        	}
    	}else if("pm_purrefundapplybill".equals(bizBillEntity)) {
        	// For a purchase refund application, every entry gets false whatever its source.
        	Long entryId;
        	DynamicObjectCollection entrys;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			entryId = entry.getLong("id");
        			if(CommonUtils.isNull(carryMap.get(bizBillId))) {
        				Map<Long, Boolean> entryCarryMap = new HashMap<>(8);
        				entryCarryMap.put(entryId, false);
        				carryMap.put(bizBillId, entryCarryMap);
        			}else {
        				carryMap.get(bizBillId).put(entryId, false);
        			}
        		}
        	}
    	}else if("sm_returnapply".equals(bizBillEntity)) {
        	// For a sales return application, every entry gets false whatever its source, as with
        	// purchase refund applications.
        	Long entryId;
        	DynamicObjectCollection entrys;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			entryId = entry.getLong("id");
        			if(CommonUtils.isNull(carryMap.get(bizBillId))) {
        				Map<Long, Boolean> entryCarryMap = new HashMap<>(8);
        				entryCarryMap.put(entryId, false);
        				carryMap.put(bizBillId, entryCarryMap);
        			}else {
        				carryMap.get(bizBillId).put(entryId, false);
        			}
        		}
        	}
    	}else if("im_purreceivebill".equals(bizBillEntity)) {
        	// For a purchase receipt, a charge-off bill marks all entries true. Otherwise an entry
        	// sourced from another purchase receipt takes isCarry, and any other entry gets true.
        	String srcBillEntity;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	String bizdirection;
        	Boolean ischargeoff;
        	Boolean isCarry;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");//采购验收单
        		bizdirection = bizBill.getString("invscheme.bizdirection");//业务方向
        		ischargeoff = bizBill.getBoolean("ischargeoff");//是否冲销
        		// isCarry is true only for bizdirection "0". For example, a non-charge-off receipt
        		// with direction "1" whose entry is sourced from im_purreceivebill gets false.
        		isCarry = "0".equals(bizdirection);//正向true 逆向false
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			srcBillEntity = entry.getString("srcbillentity");
        			entryId = entry.getLong("id");
        			// Looks up the inner map for this bill and creates it only when it is missing,
        			// so later entries of the same bill land in the same map.
        			Map<Long, Boolean> entryCarryMap = carryMap.get(bizBillId);
        			if(null == entryCarryMap) {
        				entryCarryMap = new HashMap<>(8);
        				carryMap.put(bizBillId, entryCarryMap);
        			}
        			if(ischargeoff) {
        				entryCarryMap.put(entryId, true);
        			}else {
    					if(bizBillEntity.equals(srcBillEntity)) {
    						entryCarryMap.put(entryId, isCarry);
    					}else {
    						entryCarryMap.put(entryId, true);
    					}
        			}
        		}
        	}
    	}else if("im_purinbill".equals(bizBillEntity)) {
        	// For a purchase inbound bill the checks run in this order: charge-off gives true; a
        	// virtual bill whose supplier has an internal company gives false; an entry sourced
        	// from another purchase inbound bill with direction "1" gives false; anything else
        	// gives true.
        	String srcBillEntity;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	String bizdirection;//业务方向
        	Boolean ischargeoff;
        	Boolean isvirtualbill;
        	DynamicObject internal_company;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");//采购入库单
        		bizdirection = bizBill.getString("invscheme.bizdirection");
        		ischargeoff = bizBill.getBoolean("ischargeoff");//是否冲销
        		isvirtualbill = bizBill.getBoolean("isvirtualbill");
        		internal_company = bizBill.getDynamicObject("supplier.internal_company");
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			srcBillEntity = entry.getString("srcbillentity");
        			entryId = entry.getLong("id");
        			Map<Long, Boolean> entryCarryMap = carryMap.get(bizBillId);
        			if(null == entryCarryMap) {
        				entryCarryMap = new HashMap<>(8);
        				carryMap.put(bizBillId, entryCarryMap);
        			}
        			if(ischargeoff) {
        				entryCarryMap.put(entryId, true);
        			}else {
        				// This test comes before the direction test, so a non-charge-off virtual
        				// bill from an internal supplier gets false even when its direction is
        				// "0".
        				if(isvirtualbill && null != internal_company) {
            				entryCarryMap.put(entryId, false);
        				}else {
        					if(bizBillEntity.equals(srcBillEntity) && "1".equals(bizdirection)) {
        	    				entryCarryMap.put(entryId, false);
        					}else {
        	    				entryCarryMap.put(entryId, true);
        					}
        				}
        			}
        		}
        	}
    	}else if("im_saloutbill".equals(bizBillEntity)) {
        	// Sale outbound uses the same ordered checks as purchase inbound, except that the
        	// internal company is read from the customer instead of the supplier.
        	String srcBillEntity;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	String bizdirection;//业务方向
        	Boolean ischargeoff;
        	Boolean isvirtualbill;
        	DynamicObject internal_company;
        	for(DynamicObject bizBill:bizBills) {
        		Long bizBillId = bizBill.getLong("id");//销售出库单
        		bizdirection = bizBill.getString("invscheme.bizdirection");
        		ischargeoff = bizBill.getBoolean("ischargeoff");//是否冲销
        		isvirtualbill = bizBill.getBoolean("isvirtualbill");
        		internal_company = bizBill.getDynamicObject("customer.internal_company");
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			srcBillEntity = entry.getString("srcbillentity");
        			entryId = entry.getLong("id");
        			Map<Long, Boolean> entryCarryMap = carryMap.get(bizBillId);
        			if(null == entryCarryMap) {
        				entryCarryMap = new HashMap<>(8);
        				carryMap.put(bizBillId, entryCarryMap);
        			}
        			if(ischargeoff) {
        				entryCarryMap.put(entryId, true);
        			}else {
        				if(isvirtualbill && null != internal_company) {
            				entryCarryMap.put(entryId, false);
        				}else {
        					// Example: a non-charge-off, non-virtual sale outbound entry sourced
        					// from im_saloutbill with direction "1" gets false, and the same entry
        					// with direction "0" gets true.
        					if(bizBillEntity.equals(srcBillEntity) && "1".equals(bizdirection)) {
        	    				entryCarryMap.put(entryId, false);
        					}else {
        	    				entryCarryMap.put(entryId, true);
        					}
        				}
        			}
        		}
        	}
    	}
    	// An unmatched entity type reaches this line untouched, so the caller gets an empty map
    	// rather than null.
    	return carryMap;
    }
	
    /**
     * @Desc 获取费用服务-查询单据单据关联业务单据，扩展属性
     * @Param [srcEntity, priceModelMap]
     * @Return java.lang.String
     */
	public static String getExtBizPops(String srcEntity,Map<String, String> priceModelMap) {
		// Returns an empty string when no branch appends anything.
		StringBuilder selectPropsBuilder = new StringBuilder();
		// The five known bill types get fixed, comma-separated property lists with no leading
		// separator. These name the fields that getIsCarry and getExtUpDownRelation read for those
		// types.
		if("pm_purorderbill".equals(srcEntity) || "sm_salorder".equals(srcEntity)) {//采购订单 或 销售订单
			selectPropsBuilder.append("billentry.srcbillentity");
		}else if("im_purreceivebill".equals(srcEntity)) {
			selectPropsBuilder.append("invscheme,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid");
		}else if("im_purinbill".equals(srcEntity)) {
			selectPropsBuilder.append("invscheme,isvirtualbill,supplier,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid");
		}else if("im_saloutbill".equals(srcEntity)) {
			// Sale outbound also loads supplytrans and the billentry main-bill fields, because
			// getExtUpDownRelation switches to those fields for supply-transfer bills.
			selectPropsBuilder.append("invscheme,isvirtualbill,customer,supplytrans,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentity,billentry.mainbillid,billentry.mainbillentryid");
		}else {
			// For any other type, the names come from getExtSourceInfo, and each non-empty one is
			// appended as ", " plus the priceModelMap "billentry" value, a dot and the field name.
			// The result therefore starts with ", ", unlike the fixed lists.
			Map<String, String> srcInfoMap = ExpenseExtHelper.getExtSourceInfo(srcEntity);
			if(srcInfoMap != null && srcInfoMap.size() > 0) {
				if(srcInfoMap.get("srcbillentity") != null && !StringUtils.isEmpty(srcInfoMap.get("srcbillentity"))){
					selectPropsBuilder.append(", ");
					selectPropsBuilder.append(priceModelMap.get("billentry"));
					selectPropsBuilder.append(".");
					selectPropsBuilder.append(srcInfoMap.get("srcbillentity"));
				}
				if(srcInfoMap.get("srcbillid") != null && !StringUtils.isEmpty(srcInfoMap.get("srcbillid"))){
					selectPropsBuilder.append(", ");
					selectPropsBuilder.append(priceModelMap.get("billentry"));
					selectPropsBuilder.append(".");
					selectPropsBuilder.append(srcInfoMap.get("srcbillid"));
				}
				if(srcInfoMap.get("srcbillentryid") != null && !StringUtils.isEmpty(srcInfoMap.get("srcbillentryid"))) {
					selectPropsBuilder.append(", ");
					selectPropsBuilder.append(priceModelMap.get("billentry"));
					selectPropsBuilder.append(".");
					selectPropsBuilder.append(srcInfoMap.get("srcbillentryid"));
				}
			}
		}
		return selectPropsBuilder.toString();
	}
	
    /**
     * @Desc 获取业务单据分录上源单字段的映射
     * @Param [bizBillEntity]
     * @Return java.util.Map<java.lang.String,java.lang.String>
     */
	public static Map<String, String> getExtSourceInfo(String bizBillEntity) {
		// Maps logical source keys to entry field names; for the three inventory bill types each
		// name equals its key. Every other type gets an empty map, never null.
		Map<String, String> srcInfoMap = new HashMap<>(8);
		if("im_purinbill".equals(bizBillEntity)) {
			srcInfoMap.put("srcbillentity", "srcbillentity");
			srcInfoMap.put("srcbillid", "srcbillid");
			srcInfoMap.put("srcbillentryid", "srcbillentryid");
		}else if("im_saloutbill".equals(bizBillEntity)) {
			srcInfoMap.put("srcbillentity", "srcbillentity");
			srcInfoMap.put("srcbillid", "srcbillid");
			srcInfoMap.put("srcbillentryid", "srcbillentryid");
		}else if("im_purreceivebill".equals(bizBillEntity)) {
			srcInfoMap.put("srcbillentity", "srcbillentity");
			srcInfoMap.put("srcbillid", "srcbillid");
			srcInfoMap.put("srcbillentryid", "srcbillentryid");
		}
		return srcInfoMap;
	}
    /**
     * @Desc 处理服务扩展点-取价-获取价格规则源单上下游关系
     * @Param [bizRelation]
     * @Return boolean
     */
	public static boolean getExtUpDownRelation(UpDownBizRelation bizRelation) {
    	// Returns true when no relation was built, which happens when bizBillEntity lacks any of
    	// the three source-field mappings. Returns false once the relation maps have been filled.
    	boolean isStdRelation = true;
		List<DynamicObject> bizBills = bizRelation.getBizBills();
		String bizBillEntity = bizRelation.getBizBillEntity();
		bizRelation.getBillEntryMap();
		// These maps are taken from bizRelation and changed in place, so the caller sees the
		// results through the same object. Each map must be non-null because its size is read
		// before any write.
		Map<String, Set<Long>> upEntityIdMap = bizRelation.getUpEntityIdMap();
		Map<String, Set<Long>> upBillEntryMap = bizRelation.getUpEntityEntryMap();
		Map<Long, Set<Long>> upBillEntryIDMap = bizRelation.getUpBillEntryIDMap();
		Map<Long, Set<Long>> upDownEtryMap = bizRelation.getUpDownEtryMap();
		Map<Long, Long> downUpEtryMap = bizRelation.getDownUpEtryMap();
		
		Map<String, String> srcInfoMap = getExtSourceInfo(bizBillEntity);
		// Only the three inventory bill types have all three mappings, so only they enter this
		// block.
		if(srcInfoMap != null && !StringUtils.isEmpty(srcInfoMap.get("srcbillentity")) && !StringUtils.isEmpty(srcInfoMap.get("srcbillid")) && !StringUtils.isEmpty(srcInfoMap.get("srcbillentryid"))) {//组装上下游关系
        	Long bizBillId;
        	Long entryId;
        	DynamicObjectCollection entrys;
        	String srcBillEntity;
        	Long srcBillId;
        	Long srcBillEntryId;
        	Boolean supplytrans;
        	for(DynamicObject bizBill:bizBills) {
        		bizBillId = bizBill.getLong("id");
        		supplytrans = false;
        		if("im_saloutbill".equals(bizBillEntity)) {
        			// A sale outbound bill counts as supply transfer only when supplytrans is set
        			// and it is not a charge-off. Only then are the main-bill fields used in place
        			// of the source fields.
        			supplytrans = bizBill.getBoolean("supplytrans") && !bizBill.getBoolean("ischargeoff");
        		}
        		entrys = bizBill.getDynamicObjectCollection("billentry");
        		for(DynamicObject entry:entrys) {
        			entryId = entry.getLong("id");
        			srcBillEntity = entry.getString(srcInfoMap.get("srcbillentity"));
        			srcBillId = entry.getLong(srcInfoMap.get("srcbillid"));
        			srcBillEntryId = entry.getLong(srcInfoMap.get("srcbillentryid"));
        			// For supply-transfer bills, the main-bill entity, bill id and entry id
        			// replace the values read just above, so the relation points at the main bill.
        			if(supplytrans) {
        				srcBillEntity = entry.getString("mainbillentity");
        				srcBillId = entry.getLong("mainbillid");
        				srcBillEntryId = entry.getLong("mainbillentryid");
        			}
        			// An entry with no source entity, or with a zero source bill or entry id, is
        			// left out of all five maps.
        			if(StringUtils.isEmpty(srcBillEntity) || srcBillId == 0 || srcBillEntryId == 0) {continue;}//跳过跳单单据
        			// Builds source entity to source bill ids. A missing or empty set is replaced
        			// by a new one-element set, otherwise the id is added. For example, two
        			// entries from purchase order 10 give {pm_purorderbill=[10]}.
        			if(upEntityIdMap.size() == 0 || upEntityIdMap.get(srcBillEntity) == null || upEntityIdMap.get(srcBillEntity).size() == 0) {
        				Set<Long> billIds = new HashSet<>(4);
        				billIds.add(srcBillId);
        				upEntityIdMap.put(srcBillEntity, billIds);
        			}else {
        				upEntityIdMap.get(srcBillEntity).add(srcBillId);
        			}
        			
        			// Builds source entity to source entry ids, collecting every upstream entry of
        			// that type across all bills.
        			if(upBillEntryMap.size() == 0 || upBillEntryMap.get(srcBillEntity) == null || upBillEntryMap.get(srcBillEntity).size() == 0) {
        				Set<Long> srcEntryIds = new HashSet<>(4);
        				srcEntryIds.add(srcBillEntryId);
        				upBillEntryMap.put(srcBillEntity, srcEntryIds);
        			}else {
        				upBillEntryMap.get(srcBillEntity).add(srcBillEntryId);
        			}
        			
        			// Builds source bill id to its source entry ids. For example, entries sourced
        			// from entries 101 and 102 of bill 10 give {10=[101, 102]}.
        			if(upBillEntryIDMap.size() == 0 || upBillEntryIDMap.get(srcBillId) == null || upBillEntryIDMap.get(srcBillId).size() == 0) {
        				Set<Long> srcEntryIds = new HashSet<>(4);
        				srcEntryIds.add(srcBillEntryId);
        				upBillEntryIDMap.put(srcBillId, srcEntryIds);
        			}else {
        				upBillEntryIDMap.get(srcBillId).add(srcBillEntryId);
        			}
        			
        			// Builds upstream entry id to downstream entry ids, because one source entry
        			// can feed several entries here.
        			if(upDownEtryMap.size() == 0 || upDownEtryMap.get(srcBillEntryId) == null || upDownEtryMap.get(srcBillEntryId).size() == 0) {
        				Set<Long> downEIds = new HashSet<>(8);
        				downEIds.add(entryId);
        				upDownEtryMap.put(srcBillEntryId, downEIds);
        			}else {
        				upDownEtryMap.get(srcBillEntryId).add(entryId);
        			}
        			
        			// Records each downstream entry's single upstream entry. A repeated entry id
        			// overwrites the earlier value.
        			downUpEtryMap.put(entryId, srcBillEntryId);
        		}
        	}
        	// Set to false once the block runs, even when every entry was skipped and nothing was
        	// added to the maps.
        	isStdRelation = false;
		}
        
		return isStdRelation;
	}
	
}
