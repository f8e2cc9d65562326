/*
 * Stand-in for the maker's outside library (lib.type.VeSException): the library's unchecked
 * exception, with the helpers that turn any throwable into a message or a stack text.
 */
package lib.type;

import java.io.PrintWriter;
import java.io.StringWriter;

public class VeSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VeSException(String as_mensagem) {
		super(as_mensagem);
	}

	public VeSException(String as_mensagem, Throwable ao_causa) {
		super(as_mensagem, ao_causa);
	}

	// The message of the throwable; a wrapper that only repeats its cause gives the cause's message
	public static String MessageGet(Throwable ao_throwable) {
		while ((ao_throwable.getCause() != null) && ((ao_throwable.getMessage() == null)
				|| ao_throwable.getMessage().equals(ao_throwable.getCause().toString()))) {
			ao_throwable = ao_throwable.getCause();
		}
		return ao_throwable.getMessage();
	}

	public static String StackGet(Throwable ao_throwable) {
		StringWriter lo_texto = new StringWriter();
		ao_throwable.printStackTrace(new PrintWriter(lo_texto));
		return lo_texto.toString();
	}
}
