/*
 * Prepares expense bills for saving by loading the expense entry fields and registering
 * ExpenseBillSaveValidator. Before the save transaction it rewrites each bill's row-expense
 * entries: unsaved rows get new IDs and blank sequence numbers first. Then the rows are grouped
 * under each bill-expense entry that has the same price type and currency. Each group is
 * serialized by ExpenseBillHelper.DOToStr into that entry's rowexpensejson_tag. The ID and
 * sequence steps come first so the serialized rows carry their final values.
 */
package kd.mpscmm.msbd.expense.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

public class ExpenseBillSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ExpenseBillSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);
		// Keys added here are loaded onto the data entities handed to later events; both entry
		// collections and the price type and currency fields are read in
		// beforeExecuteOperationTransaction.
		e.getFieldKeys().add("billexpenseentry");
		e.getFieldKeys().add("rowexpenseentry");
		e.getFieldKeys().add("pricetype");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("priceval");
		e.getFieldKeys().add("r_priceval");
		e.getFieldKeys().add("r_matnum");
		e.getFieldKeys().add("r_settleorg");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		super.onAddValidators(e);
		e.addValidator(new ExpenseBillSaveValidator());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] expsBills = e.getDataEntities();
		for (DynamicObject bill : expsBills) {
			DynamicObjectCollection billExpEntrys = bill.getDynamicObjectCollection("billexpenseentry");
			DynamicObjectCollection rowExpEntrys = bill.getDynamicObjectCollection("rowexpenseentry");
			// A bill without row-expense rows is skipped, so its bill-expense entries keep their
			// current rowexpensejson_tag.
			if(rowExpEntrys == null || rowExpEntrys.size() == 0){
			  //说明没有行费用页签
			  continue;
			} else {
			  //获取费用条目数据实体类型
			  EntryType rowExpEtryType = (EntryType) rowExpEntrys.getDynamicObjectType();
			  //循环给行费用页签的ID赋值（若ID为0）
			  int countNoID=0;
			  //行费用序列相关属性
			  int maxSeq=0;
			  boolean existBlankSeq=false;
			  for(int k=0;k<rowExpEntrys.size();k++)
			  {
				// An id of 0 marks a row not yet given a key; such rows are counted so one batch
				// of IDs can be fetched for all of them.
				if(rowExpEntrys.get(k).getLong("id")==0)
				{
					countNoID++;
				}
				//如果行序列字段为空，则标志一下
				if(rowExpEntrys.get(k).getInt("seq")==0)
				{
					existBlankSeq=true;
				}else if(rowExpEntrys.get(k).getInt("seq")>maxSeq)
				{
					maxSeq = rowExpEntrys.get(k).getInt("seq");
				}
			  }
			  if(countNoID>0)
			  {
				long[] ids = DBServiceHelper.genLongIds("rowexpenseentry", countNoID);
				for(int m=0;m<rowExpEntrys.size();m++)
				{
					if(rowExpEntrys.get(m).getLong("id")==0)
					{
						countNoID--;
						// countNoID counts down as IDs are used, so three unsaved rows receive
						// ids[2], ids[1], ids[0] in row order.
						rowExpEntrys.get(m).set("id", ids[countNoID]);
					}
				}
			  }
			  //如果行序列字段为空，并存在该种情况的，补齐行费用页签的序列
			  if(existBlankSeq)
			  {
				for(int n=0;n<rowExpEntrys.size();n++)
				{
					if(rowExpEntrys.get(n).getInt("seq")==0)
					{
						// Blank sequences continue after the highest existing one: sequences 1, 0,
						// 3, 0 become 1, 4, 3, 5.
						rowExpEntrys.get(n).set("seq", maxSeq+1);
						maxSeq++;
					}
				}
			  }
			  //处理行费用页签的、缓存到整单页签的JSON(处理逻辑：循环整单页签，在已筛出当前价格类型+币种下循环行费用页签)
			  long beginDOToStrtime = System.currentTimeMillis();
			  logger.info("ExpenseBillSaveOp:DOToStr----rowExpEntrys.size(): " + rowExpEntrys.size());
			  logger.info("ExpenseBillSaveOp:DOToStr----Begin: " + new Date(beginDOToStrtime));
			  for(int i=0;i<billExpEntrys.size();i++)
			  {
				DynamicObjectCollection rowExpToStr = new DynamicObjectCollection();
				DynamicObject priceType = billExpEntrys.get(i).getDynamicObject("pricetype");
				DynamicObject currency = billExpEntrys.get(i).getDynamicObject("currency");
				if(priceType == null || currency == null)
				{
					continue;
				}
				for(int j=0;j<rowExpEntrys.size();j++)
				{
					DynamicObject r_priceType = rowExpEntrys.get(j).getDynamicObject("r_pricetype");
					DynamicObject r_currency = rowExpEntrys.get(j).getDynamicObject("r_currency");
					if(r_priceType == null || r_currency == null)
					{
						continue;
					}
					// Rows match on equal primary keys of both price type and currency; one row
					// can land in several groups if bill entries repeat a pair.
					if(priceType.getPkValue().equals(r_priceType.getPkValue())&&currency.getPkValue().equals(r_currency.getPkValue()))
					{
						rowExpToStr.add(rowExpEntrys.get(j));
					}
				}
				// Without matching rows the entry's rowexpensejson_tag is left as it was.
				if(rowExpToStr.size()>0)
				{
					String str = ExpenseBillHelper.DOToStr(rowExpToStr,rowExpEtryType);
					billExpEntrys.get(i).set("rowexpensejson_tag",str);
				}
			}
			long endDOToStrtime = System.currentTimeMillis();
			logger.info("ExpenseBillSaveOp:DOToStr----End: " + new Date(endDOToStrtime));
			logger.info("ExpenseBillSaveOp:DOToStr----UseTime: " + (endDOToStrtime-beginDOToStrtime) + " ms");
		  }
		}
	
	}

}
