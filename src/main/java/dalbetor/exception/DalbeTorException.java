/*
 * A failure of the payment client.
 */
package dalbetor.exception;

public class DalbeTorException extends Exception {

	private static final long serialVersionUID = 1L;

	public DalbeTorException(String as_mensagem) {
		super(as_mensagem);
	}
}
