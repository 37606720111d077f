/*
 * Turns an integer into a text label in three steps: it evaluates a polynomial of the value,
 * optionally rounds the result to a step, and formats it with one of three format strings chosen
 * by the result's sign.
 */
package app.setting;

import java.util.Locale;

public class FormulaLabeler implements ValueLabeler {
	public String negativeFormat;
	public String format;
	public String zeroFormat;
	public int flags;
	/**
	 * Polynomial coefficients in order of rising power; when null the result is 0.
	 */
	public float[] coefficients;

	public float multiplier;
	public float divisor;
	
	public FormulaLabeler(
		String negativeFormat,
		String zeroFormat,
		String format,
		int flags,
		float[] coefficients, float multiplier, float divisor)
	{
		this.negativeFormat = negativeFormat;
		this.format = format;
		this.zeroFormat = zeroFormat;
		this.coefficients = coefficients;
		this.multiplier = multiplier;
		this.divisor = divisor;
		this.flags = flags;	
	}

	public FormulaLabeler(
		String negativeFormat,
		String zeroFormat,
		String format,
		float[] coefficients, float multiplier, float divisor)
	{
		this(negativeFormat, zeroFormat, format, 0,
			coefficients, multiplier, divisor);	
	}
	
	public FormulaLabeler(String format, float[] coefficients) {
		this(null, null, format, 0, coefficients, 1, 1);
	}

	/**
	 * One coefficient gives a constant, two give the line c0 + c1*value, and more give the full
	 * sum of c[i]*value^i.
	 */
	public final float evaluate(int value) {
		int i = 0;
		float out = 0;
		if (coefficients != null) {
			if (coefficients.length == 1) {
				out = coefficients[0];
			} else if(coefficients.length == 2) {
				out = coefficients[0] + coefficients[1]*value;
			} else {
				for(i = 0; i < coefficients.length; i++) {
					out += Math.pow(value, i)*coefficients[i];
				}
			}
		}
		
		// Rounding applies only when multiplier and divisor are both nonzero and not both 1. For
		// example, out 1.999 with multiplier 10 and divisor 10 gives round(19.99)/10 = 2.0.
		boolean isRounding = (multiplier != 0) && (divisor != 0);
		boolean isMultiplication = (multiplier != divisor) || (divisor != 1);
		return (!isRounding | !isMultiplication)?
			out: Math.round(out*multiplier)/divisor;
	}
	
	public final boolean isAbsolute() {
		return (flags & 1) != 0;
	}
	
	@Override
	public String labelFor(int value) {
		float nValue = evaluate(value);
		
		String format;
		// A zero result uses zeroFormat if it is set; otherwise it falls through to
		// negativeFormat, so zero counts as negative when only negativeFormat is given.
		if (nValue == 0 && zeroFormat != null)
			format = this.zeroFormat;
		else if (nValue <= 0 && negativeFormat != null)
			format = this.negativeFormat;
		else format = this.format;
		
		// The format is chosen from the signed result before bit 0 of flags removes the sign, so
		// the negative format is applied to the positive size.
		if (isAbsolute()) nValue = Math.abs(nValue);
		
		// Locale.US keeps the decimal point the same whatever the device locale; with no format,
		// the plain float text is returned.
		return (format != null)?
			String.format(Locale.US, format, nValue):
			Float.toString(nValue);
	}
}
