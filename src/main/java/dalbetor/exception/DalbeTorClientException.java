/*
 * A failure of the client while it serves the commercial application.
 */
package dalbetor.exception;

public class DalbeTorClientException extends DalbeTorException {

	private static final long serialVersionUID = 1L;

	public DalbeTorClientException(String as_mensagem) {
		super(as_mensagem);
	}
}
