/*
 * Stand-in for the maker's outside library (lib.type.VeSInteger): an immutable, sortable whole
 * number, written as its digits.
 */
package lib.type;

public final class VeSInteger implements Comparable<VeSInteger> {

	public static final VeSInteger ZERO = new VeSInteger(0L);
	public static final VeSInteger ONE = new VeSInteger(1L);

	private final long in_valor;

	public VeSInteger(long an_valor) {
		this.in_valor = an_valor;
	}

	public VeSInteger add(long an_valor) {
		return new VeSInteger(this.in_valor + an_valor);
	}

	public VeSInteger add(VeSInteger an_valor) {
		return this.add(an_valor.in_valor);
	}

	@Override
	public int compareTo(VeSInteger an_valor) {
		return this.compareTo(an_valor.in_valor);
	}

	public int compareTo(long an_valor) {
		return Long.compare(this.in_valor, an_valor);
	}

	public int intValue() {
		return (int) this.in_valor;
	}

	public long longValue() {
		return this.in_valor;
	}

	@Override
	public String toString() {
		return String.valueOf(this.in_valor);
	}
}
