/*
 * One product parameter of a network, read from its XML element: the product and, for phone
 * recharge, the shop, the operator, its area codes and its recharge values.
 */
package dalbetor.structure;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.type.VeSString;
import lib.xml.VBIXmlException;

/**
 * Every field is filled from the XML string in this constructor; the public fields can be
 * reassigned by callers afterwards.
 */
public class DalbeTorValorLojaParametroConfiguracao {

	/**
	 * The text exactly as given, so XmlGet returns it unchanged even if the public fields are
	 * later reassigned.
	 */
	private final String is_xml;
	public String is_produto;
	public String is_estabelecimento;
	public String is_loja;
	public String is_concessionaria;
	/**
	 * Null when the element has no telefone_codigo_area attribute or it is empty; otherwise one
	 * entry per comma-separated code, in order.
	 */
	public VeSInteger[] in_telefone_codigo_area;
	/**
	 * Not left null after a successful parse: an element with no telefone_valor descendants gives
	 * an empty array.
	 */
	public TelefoneValor[] io_telefone_valores;

	// A recharge value, or a range of values when the two differ
	public static class TelefoneValor {
		public VeSDecimal io_telefone_recarga_valor_min;
		public VeSDecimal io_telefone_recarga_valor_max;
	}

	public DalbeTorValorLojaParametroConfiguracao(String as_xml) throws VBIXmlException {
		this.is_xml = as_xml;
		try {
			// Only the root element is read; parser errors surface through the catch below like
			// any other failure.
			Element lo_parametro = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(as_xml))).getDocumentElement();
			this.is_produto = AtributoGet(lo_parametro, "produto");
			this.is_estabelecimento = AtributoGet(lo_parametro, "estabelecimento");
			this.is_loja = AtributoGet(lo_parametro, "loja");
			this.is_concessionaria = AtributoGet(lo_parametro, "concessionaria");
			String ls_codigo_area = AtributoGet(lo_parametro, "telefone_codigo_area");
			if (ls_codigo_area != null) {
				// Each piece is trimmed before parsing, so "11, 21" gives 11 and 21; a piece that
				// is not a whole number makes parseLong throw, which the catch turns into
				// VBIXmlException.
				String[] ls_codigos = VeSString.Split(ls_codigo_area, ',');
				this.in_telefone_codigo_area = new VeSInteger[ls_codigos.length];
				for (int ln_1 = 0; ln_1 < ls_codigos.length; ln_1++) {
					this.in_telefone_codigo_area[ln_1] = new VeSInteger(Long.parseLong(ls_codigos[ln_1].trim()));
				}
			}
			// getElementsByTagName searches all descendants in document order, not only direct
			// children.
			NodeList lo_valores = lo_parametro.getElementsByTagName("telefone_valor");
			this.io_telefone_valores = new TelefoneValor[lo_valores.getLength()];
			for (int ln_1 = 0; ln_1 < lo_valores.getLength(); ln_1++) {
				this.io_telefone_valores[ln_1] = new TelefoneValor();
				// Unlike AtributoGet, a missing minimo or maximo reaches VeSDecimal as the empty
				// string that getAttribute returns.
				this.io_telefone_valores[ln_1].io_telefone_recarga_valor_min = new VeSDecimal(
						((Element) lo_valores.item(ln_1)).getAttribute("minimo"));
				this.io_telefone_valores[ln_1].io_telefone_recarga_valor_max = new VeSDecimal(
						((Element) lo_valores.item(ln_1)).getAttribute("maximo"));
			}
		} catch (Exception ex) {
			// Every exception, NumberFormatException and parser errors alike, is wrapped with the
			// whole XML in the message.
			throw new VBIXmlException("Parametro invalido: " + as_xml, ex);
		}
	}

	public String XmlGet() {
		return this.is_xml;
	}

	// An attribute that is missing or empty is null
	public static String AtributoGet(Element ao_elemento, String as_nome) {
		// getAttribute gives the empty string when the attribute is absent, so an absent attribute
		// and attribute="" both become null.
		String ls_valor = ao_elemento.getAttribute(as_nome);
		return ls_valor.isEmpty() ? null : ls_valor;
	}
}
