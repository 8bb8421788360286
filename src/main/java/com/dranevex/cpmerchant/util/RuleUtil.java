/*
 * The regex is checked first, so null, wrong lengths and stray characters never reach the weighted
 * sum.
 */
package com.dranevex.cpmerchant.util;

/**
 * 居民身份证号校验：18位，前17位为数字，末位为按GB 11643加权计算的校验码（0-9或X）。
 */
public class RuleUtil {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	public static boolean verifyIDCardNo(String id) {
		if (id == null || !id.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		// Example: a weighted sum of 167 leaves 167 % 11 = 2, and CHECK_CODES.charAt(2) is X. A
		// lowercase x also passes because of toUpperCase.
		return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
