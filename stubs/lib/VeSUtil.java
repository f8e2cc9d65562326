/*
 * Stand-in for the maker's outside library (lib.VeSUtil): array, random and hexadecimal helpers.
 */
package lib;

import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.util.HexFormat;

public final class VeSUtil {

	private static final SecureRandom io_random = new SecureRandom();

	private VeSUtil() {
	}

	// A new array of the first array's component type holding both arrays' elements
	public static Object ArrayConcatenate(Object ao_primeiro, Object ao_segundo) {
		int ln_primeiro = Array.getLength(ao_primeiro);
		int ln_segundo = Array.getLength(ao_segundo);
		Object lo_resultado = Array.newInstance(ao_primeiro.getClass().getComponentType(), ln_primeiro + ln_segundo);
		System.arraycopy(ao_primeiro, 0, lo_resultado, 0, ln_primeiro);
		System.arraycopy(ao_segundo, 0, lo_resultado, ln_primeiro, ln_segundo);
		return lo_resultado;
	}

	public static String ArrayToString(Object ao_array) {
		return ArrayToString(ao_array, ",");
	}

	// The elements joined by the separator, a null element as empty text
	public static String ArrayToString(Object ao_array, String as_separador) {
		StringBuilder lo_texto = new StringBuilder();
		for (int ln_1 = 0; ln_1 < Array.getLength(ao_array); ln_1++) {
			Object lo_elemento = Array.get(ao_array, ln_1);
			lo_texto.append(ln_1 > 0 ? as_separador : "").append(lo_elemento == null ? "" : lo_elemento);
		}
		return lo_texto.toString();
	}

	// The whole numbers from an_inicio up to an_fim (exclusive) in random order
	public static int[] Random(int an_inicio, int an_fim) {
		int[] ln_numeros = new int[an_fim - an_inicio];
		for (int ln_1 = 0; ln_1 < ln_numeros.length; ln_1++) {
			int ln_2 = io_random.nextInt(ln_1 + 1);
			ln_numeros[ln_1] = ln_numeros[ln_2];
			ln_numeros[ln_2] = an_inicio + ln_1;
		}
		return ln_numeros;
	}

	public static byte[] HexaToByte(String as_hexa) {
		return HexFormat.of().parseHex(as_hexa);
	}

	public static String ByteToHexa(byte[] ah_bytes) {
		return HexFormat.of().withUpperCase().formatHex(ah_bytes);
	}
}
