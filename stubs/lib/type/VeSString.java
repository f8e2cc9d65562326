/*
 * Stand-in for the maker's outside library (lib.type.VeSString): text helpers of the link.
 */
package lib.type;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class VeSString {

	private VeSString() {
	}

	public static String AcentoTirar(String as_texto) {
		return as_texto == null ? null
				: Normalizer.normalize(as_texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "");
	}

	// Keeps empty parts, trailing ones included
	public static String[] Split(String as_texto, String as_separador) {
		return as_texto.split(Pattern.quote(as_separador), -1);
	}

	public static String[] Split(String as_texto, char ac_separador) {
		return Split(as_texto, String.valueOf(ac_separador));
	}

	public static String Replace(String as_texto, String as_procurado, String as_novo) {
		return as_texto == null ? null : as_texto.replace(as_procurado, as_novo);
	}

	// Pads the text to an_tamanho with as_preenchimento: an_modo 1 on the right, 2 on the left,
	// 3 on both sides
	public static String Align(String as_texto, int an_tamanho, int an_modo, String as_preenchimento) {
		StringBuilder lo_texto = new StringBuilder(as_texto);
		for (boolean lb_direita = (an_modo != 2); lo_texto.length() < an_tamanho; lb_direita = (an_modo == 3 ? !lb_direita : lb_direita)) {
			if (lb_direita) {
				lo_texto.append(as_preenchimento);
			} else {
				lo_texto.insert(0, as_preenchimento);
			}
		}
		return lo_texto.substring(0, Math.max(an_tamanho, 0));
	}

	// "redecard" gives "Redecard"
	public static String CapitalLetterInitiateSet(String as_texto) {
		return as_texto.isEmpty() ? as_texto : as_texto.substring(0, 1).toUpperCase() + as_texto.substring(1).toLowerCase();
	}
}
