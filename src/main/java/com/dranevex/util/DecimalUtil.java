/*
 * Formats numbers as text with exactly two decimal places and at least one integer digit, so 0.5
 * becomes "0.50".
 */
package com.dranevex.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalUtil {
	private static DecimalFormat decimalFormat = new DecimalFormat("#0.00");

	public static String format(double d) {
		return decimalFormat.format(d);
	}

	public static String format(BigDecimal d) {
		return decimalFormat.format(d.doubleValue());
	}
}
