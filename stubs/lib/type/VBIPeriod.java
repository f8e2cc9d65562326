/*
 * Stand-in for the maker's outside library (lib.type.VBIPeriod): a span of time given in hours,
 * minutes, seconds and milliseconds.
 */
package lib.type;

public final class VBIPeriod {

	final long in_milissegundos;

	public VBIPeriod(long an_horas, long an_minutos, long an_segundos, long an_milissegundos) {
		this.in_milissegundos = ((((an_horas * 60L) + an_minutos) * 60L) + an_segundos) * 1000L + an_milissegundos;
	}
}
