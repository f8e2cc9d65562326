/*
 * The client's numbered messages; the shop configuration may replace them per network.
 */
package dalbetor.common.type;

import java.util.Map;

public final class DalbeTorMessageOld {

	private static final Map<Integer, String> io_mensagens = Map.of(
			19, "Transação {0} inválida ou não habilitada",
			79, "Operação cancelada pelo operador");

	private DalbeTorMessageOld() {
	}

	public static String MessageGet(int an_codigo) {
		return io_mensagens.get(an_codigo);
	}
}
