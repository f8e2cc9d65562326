/*
 * Stand-in for the maker's outside library (lib.type.VBIDatetime): an immutable instant, parsed
 * with a SimpleDateFormat pattern and written in the link's date format.
 */
package lib.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class VBIDatetime {

	public static final String FORMATO_PADRAO = "dd/MM/yyyy HH:mm:ss";

	private final long in_instante;

	public VBIDatetime() {
		this(System.currentTimeMillis());
	}

	private VBIDatetime(long an_instante) {
		this.in_instante = an_instante;
	}

	public VBIDatetime(String as_data, String as_padrao) {
		try {
			this.in_instante = new SimpleDateFormat(as_padrao == null ? FORMATO_PADRAO : as_padrao).parse(as_data).getTime();
		} catch (ParseException ex) {
			throw new VeSException("Data invalida: " + as_data, ex);
		}
	}

	public VBIDatetime Add(VBIPeriod ao_periodo) {
		return new VBIDatetime(this.in_instante + ao_periodo.in_milissegundos);
	}

	public boolean After(VBIDatetime ao_data) {
		return this.in_instante > ao_data.in_instante;
	}

	@Override
	public String toString() {
		return new SimpleDateFormat(FORMATO_PADRAO).format(this.in_instante);
	}
}
