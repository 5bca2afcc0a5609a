/*
 * Field key strings for the msbd_expensebill entity: the business bill it belongs to, a block of
 * expense fields, and a row-level block whose keys carry an r_ prefix. Most row keys mirror a
 * header key, while unit, settlement organization, material, quantity and business entry id exist
 * only at row level.
 */
package kd.mpscmm.msbd.expense.common.consts;

public class ExpenseBillConst {
	
	public final static String DT = "msbd_expensebill";
	
	public final static String BIZBILLID = "bizbillid"; //  业务单据id
	
	public final static String BIZBILLENTITY = "bizbillentity"; //  业务单据实体
	
	public final static String BIZBILLNO = "bizbillno"; //  业务单据编号
	
	public final static String BIZTIME = "biztime"; //  业务时间

	public final static String ORG = "org"; // 创建单据的组织

	public final static String BILLEXPENSEENTRY = "billexpenseentry"; // 单据-费用项目
	
	public final static String PRICETYPE = "pricetype"; // 计价方式
	
	/**
	 * The constant name and the stored key differ (PRICEVALUE holds priceval), so lookups have to
	 * use the string value, not a key built from the constant name.
	 */
	public final static String PRICEVALUE = "priceval"; // 计价

	public final static String CALTYPE = "caltype"; // 计算方式枚举

	public final static String CALTYPEVAL = "caltypeval"; // 计算方式枚举值

	public final static String AMOUNT = "amount"; // 费用合计数
	
	public final static String CURRENCY = "currency"; // 币别

	/**
	 * As with several other keys here, the value is an abbreviation (expsitm) and does not match
	 * the constant name.
	 */
	public final static String EXPENSEITEM = "expsitm"; // 费用项目

	public final static String EXPENSEBEARTYPE = "expsbratt"; // 费用承担类型

	public final static String EXPSBROBJ = "expsbrobj"; // 费用承担对象
	
	public final static String EXPENSESUPPLIER = "expssup"; // 供应商

	public final static String ISTAX = "istax"; // 含税

	public final static String TAXRATE = "taxrate"; // 税率

	public final static String ISADVANCED = "isadvanced"; // 是否垫资

	public final static String COMMENT = "comment"; // 备注
	
	public final static String ROWEXPENSEJSON = "rowexpensejson";
	
	public final static String ROWEXPENSEJSON_TAG = "rowexpensejson_tag";
	
	public final static String ROWEXPSKEYS = "rowexpskeys"; // 业务单据的分录Id 根据rowexpensejson_tag tag一致的一笔费用个性化不一致时，用分号逗号拼接的分录id。核心组织角度

	public final static String SOURCE = "source"; // 来源
	
	public final static String ROWEXPENSEENTRY = "rowexpenseentry"; // 分录-费用明细

	public final static String PRICETYPE_ROW = "r_pricetype"; // 计价方式
	
	public final static String PRICEVALUE_ROW = "r_priceval"; // 计价

	public final static String CALTYPE_ROW = "r_caltype"; // 计算方式枚举

	public final static String CALTYPEVAL_ROW = "r_caltypeval"; // 计算方式枚举值

	public static final String UNIT_ROW = "r_unit";

	public final static String AMOUNT_ROW = "r_amount"; // 费用合计数
	
	public final static String CURRENCY_ROW = "r_currency"; // 币别

	public final static String EXPENSEITEM_ROW = "r_expsitm"; // 费用项目

	public final static String EXPENSEBEARTYPE_ROW = "r_expsbratt"; // 费用承担类型

	/**
	 * Named REXPSBROBJ rather than with the _ROW suffix the other row keys use, though its value
	 * follows the same r_ prefix.
	 */
	public final static String REXPSBROBJ = "r_expsbrobj"; // 行费用承担对象
	
	public final static String EXPENSESUPPLIER_ROW = "r_expssup"; // 供应商

	public final static String SETTLEORG_ROW = "r_settleorg"; // 核算组织
	
	public final static String ISTAX_ROW = "r_istax"; // 含税

	public final static String TAXRATE_ROW = "r_taxrate"; // 税率

	public final static String ISADVANCED_ROW = "r_isadvanced"; // 是否垫资

	public final static String COMMENT_ROW = "r_comment"; // 备注
	
	public final static String MATERIAL_ROW = "r_mat"; //  业务物料
	
	public final static String MATNUM_ROW = "r_matnum"; // 业务数量
	
	public final static String BIZBILLENTRYID_ROW = "r_bizentryid"; // 业务单据行id

}
