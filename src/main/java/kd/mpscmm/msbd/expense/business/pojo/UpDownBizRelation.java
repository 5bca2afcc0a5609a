/*
 * Mutable holder that groups one business bill entity key, the loaded bills of that entity, and
 * several id maps that tie those bills to their entries and to upstream entities, bills and
 * entries in both directions. Every accessor only stores or returns the reference it is given. No
 * map is copied, built, checked or kept in step with another here, so callers that share a map see
 * each other's changes.
 */
package kd.mpscmm.msbd.expense.business.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class UpDownBizRelation {
	/**
	 * 给当前相关单据实体赋值即可
	 */
	String bizBillEntity;
	/**
	 * 单据
	 */
	List<DynamicObject> bizBills;

	Map<Long, Set<Long>> billEntryMap; // 单据分录
	
	Map<String, Set<Long>> upEntityIdMap; // 上游实体单据

	Map<String, Set<Long>> upEntityEntryMap; // 上游实体单据行

	Map<Long, Set<Long>> upBillEntryIDMap;// 每个单据的上游单据行

	/**
	 * Unlike downUpEtryMap, one upstream entry here can point to many downstream rows.
	 */
	Map<Long, Set<Long>> upDownEtryMap; // 上游单据行与下游单据行的关系 上游单据分录id -》下游row id集合

	/**
	 * The value is a single Long per downstream row, so a row linked to several upstream entries
	 * keeps only one of them here.
	 */
	Map<Long, Long> downUpEtryMap; // 下游单据行与上游单据行的关系 （去重掉）下游单据行id -》上游单据行id

	public void setBizBillEntity(String bizBillEntity) {
		this.bizBillEntity = bizBillEntity;
	}

	public String getBizBillEntity() {
		return this.bizBillEntity;
	}

	public void setBizBills(List<DynamicObject> bizBills) {
		this.bizBills = bizBills;
	}

	public List<DynamicObject> getBizBills() {
		return this.bizBills;
	}

	public void setBillEntryMap(Map<Long, Set<Long>> billEntryMap) {
		this.billEntryMap = billEntryMap;
	}

	public Map<Long, Set<Long>> getBillEntryMap() {
		return this.billEntryMap;
	}

	public void setUpEntityIdMap(Map<String, Set<Long>> upEntityIdMap) {
		this.upEntityIdMap = upEntityIdMap;
	}

	public Map<String, Set<Long>> getUpEntityIdMap() {
		return this.upEntityIdMap;
	}

	public void setUpEntityEntryMap(Map<String, Set<Long>> upEntityEntryMap) {
		this.upEntityEntryMap = upEntityEntryMap;
	}

	public Map<String, Set<Long>> getUpEntityEntryMap() {
		return this.upEntityEntryMap;
	}

	public void setUpBillEntryIDMap(Map<Long, Set<Long>> upBillEntryIDMap) {
		this.upBillEntryIDMap = upBillEntryIDMap;
	}

	public Map<Long, Set<Long>> getUpBillEntryIDMap() {
		return this.upBillEntryIDMap;
	}

	public void setUpDownEtryMap(Map<Long, Set<Long>> upDownEtryMap) {
		this.upDownEtryMap = upDownEtryMap;
	}

	public Map<Long, Set<Long>> getUpDownEtryMap() {
		return this.upDownEtryMap;
	}

	public void setDownUpEtryMap(Map<Long, Long> downUpEtryMap) {
		this.downUpEtryMap = downUpEtryMap;
	}

	public Map<Long, Long> getDownUpEtryMap() {
		return this.downUpEtryMap;
	}


	
}
