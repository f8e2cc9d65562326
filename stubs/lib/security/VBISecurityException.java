/*
 * Stand-in for the maker's outside library (lib.security.VBISecurityException): a failure of a
 * cryptographic operation.
 */
package lib.security;

public class VBISecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public VBISecurityException(String as_mensagem, Throwable ao_causa) {
		super(as_mensagem, ao_causa);
	}
}
