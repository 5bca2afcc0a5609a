/*
 * Entity and field keys for calculation types; CalcTypePlugin writes calcbase and calcbasename
 * using these same literal strings.
 */
package kd.mpscmm.msbd.expense.common.consts;

public class CalcTypeConst {
	
	public final static String DT = "msbd_calctype";
	
	public static final String CALCBASE = "calcbase"; // 计算枚举
	
	public static final String CALCBASENAME = "calcbasename"; // 计算枚举值

}
