/*
 * Shares a zero constant that is BigDecimal.ZERO itself.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具类
 */
public class BigDecimalUtil {

	public static final BigDecimal ZERO = BigDecimal.ZERO;

}
