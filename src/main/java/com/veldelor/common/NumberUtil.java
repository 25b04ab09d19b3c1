/*
 * Routes doubles through their decimal text, so results match hand arithmetic.
 */
package com.veldelor.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Decimal arithmetic without binary rounding errors (money, ratios). */
public class NumberUtil {

	public static double div(double a, double b, int scale) {
		// Rounds half up at scale digits: div(2, 3, 2) gives 0.67. A zero divisor throws
		// ArithmeticException.
		return dec(a).divide(dec(b), scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double sub(double a, double b, int scale) {
		return dec(a).subtract(dec(b)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double mul(double a, double b, int scale) {
		return dec(a).multiply(dec(b)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static Double mul(double a, double b) {
		// No rounding here: the exact decimal product is converted back to the nearest double.
		return dec(a).multiply(dec(b)).doubleValue();
	}

	private static BigDecimal dec(double d) {
		return new BigDecimal(Double.toString(d));
	}
}
