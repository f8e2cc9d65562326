/*
 * Stand-in for the maker's outside library (lib.type.VeSDecimal): an immutable amount, written
 * with a point and without exponent.
 */
package lib.type;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class VeSDecimal implements Comparable<VeSDecimal> {

	public static final VeSDecimal ZERO = new VeSDecimal("0");

	private final BigDecimal in_valor;

	public VeSDecimal(String as_valor) {
		this.in_valor = new BigDecimal(as_valor);
	}

	@Override
	public int compareTo(VeSDecimal an_valor) {
		return this.in_valor.compareTo(an_valor.in_valor);
	}

	public int compareTo(long an_valor) {
		return this.in_valor.compareTo(BigDecimal.valueOf(an_valor));
	}

	// A DecimalFormat pattern in the default locale, so the decimal separator may be a comma
	public String format(String as_padrao) {
		return new DecimalFormat(as_padrao).format(this.in_valor);
	}

	@Override
	public String toString() {
		return this.in_valor.toPlainString();
	}
}
