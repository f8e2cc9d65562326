/*
 * Stand-in for the maker's outside library (lib.xml.VBIXmlException): text that is not the XML
 * that was expected.
 */
package lib.xml;

public class VBIXmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public VBIXmlException(String as_mensagem, Throwable ao_causa) {
		super(as_mensagem, ao_causa);
	}
}
