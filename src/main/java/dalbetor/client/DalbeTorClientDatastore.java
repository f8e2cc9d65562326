/*
 * The shop configuration, read from its XML file (a URI): the configuration data, the PIN-pad model, the
 * payment types and the messages that the shop's networks word in their own way.
 */
package dalbetor.client;

import static dalbetor.structure.DalbeTorValorLojaParametroConfiguracao.AtributoGet;

import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorValorLojaParametroConfiguracao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.type.VeSString;
import lib.xml.VBIXmlException;

/**
 * Holds the configuration read last; Back reads the file again and swaps in new data, so a
 * reference taken from ConfiguracaoDataGet before then keeps the old data.
 */
public class DalbeTorClientDatastore {

	/**
	 * Handed as is to DocumentBuilder.parse, so it must be a URI, the form ArquivoUriGet gives.
	 */
	private final String is_uri;
	/**
	 * Assigned only after the whole file has been read, so a Back that fails leaves the previous
	 * data here.
	 */
	private DalbeTorConfiguracaoData io_cfg_data;
	private String is_pinpad_modelo;
	private String[] is_tipos_pagamentos;
	/**
	 * Maps a message's original wording to the network's wording; a duplicate original keeps the
	 * last one in the file.
	 */
	private final Map<String, String> io_mensagens = new HashMap<>();

	public DalbeTorClientDatastore(String as_uri) throws VBIXmlException {
		this.is_uri = as_uri;
		// A file that cannot be read or is invalid makes the constructor fail.
		this.Back(0);
	}

	// Goes back to the configuration as the file holds it now; the file keeps one, at position 0
	public synchronized void Back(int an_posicao) throws VBIXmlException {
		try {
			Element lo_cfg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(this.is_uri)
					.getDocumentElement();
			DalbeTorConfiguracaoData lo_cfg_data = new DalbeTorConfiguracaoData();
			// The layout attribute is required: when absent getAttribute gives an empty text,
			// parseInt fails and the read is reported as an invalid shop configuration.
			lo_cfg_data.in_layout = Integer.parseInt(lo_cfg.getAttribute("layout"));
			this.is_pinpad_modelo = AtributoGet(lo_cfg, "pinpad_modelo");
			this.is_tipos_pagamentos = VeSString.Split(lo_cfg.getAttribute("tipos_pagamento"), ',');

			// getElementsByTagName finds elements at any depth in document order, and index ln_1
			// here is the position that RedeIndexGet returns.
			NodeList lo_parametros = lo_cfg.getElementsByTagName("parametro");
			lo_cfg_data.io_cfg_parametro = new DalbeTorConfiguracaoParametro[lo_parametros.getLength()];
			for (int ln_1 = 0; ln_1 < lo_parametros.getLength(); ln_1++) {
				Element lo_elemento = (Element) lo_parametros.item(ln_1);
				DalbeTorConfiguracaoParametro lo_parametro = lo_cfg_data.io_cfg_parametro[ln_1] = new DalbeTorConfiguracaoParametro();
				lo_parametro.io_valor_loja_rede = new DalbeTorValorLojaRedeConfiguracao();
				lo_parametro.io_valor_loja_rede.is_rede = AtributoGet(lo_elemento, "rede");

				// Searched only inside this parametro, so its bits and valor_loja_parametro
				// elements belong to the parameter that holds them.
				NodeList lo_bits = lo_elemento.getElementsByTagName("bits");
				lo_parametro.io_valor_loja_bits = new DalbeTorConfiguracaoParametro.Bits[lo_bits.getLength()];
				for (int ln_2 = 0; ln_2 < lo_bits.getLength(); ln_2++) {
					Element lo_bit = (Element) lo_bits.item(ln_2);
					lo_parametro.io_valor_loja_bits[ln_2] = new DalbeTorConfiguracaoParametro.Bits();
					lo_parametro.io_valor_loja_bits[ln_2].is_tipo_transacao = AtributoGet(lo_bit, "tipo_transacao");
					String ls_fluxos = AtributoGet(lo_bit, "fluxos");
					// An absent fluxos attribute leaves the flows null, not an empty list.
					lo_parametro.io_valor_loja_bits[ln_2].io_fluxos = (ls_fluxos == null ? null : VeSString.Split(ls_fluxos, ','));
				}

				NodeList lo_produtos = lo_elemento.getElementsByTagName("valor_loja_parametro");
				lo_parametro.io_valor_loja_parametro = new DalbeTorValorLojaParametroConfiguracao[lo_produtos.getLength()];
				// Each valor_loja_parametro element is turned back into XML text without a
				// declaration and read by its own constructor; one transformer serves all elements
				// of a parameter.
				Transformer lo_xml = TransformerFactory.newInstance().newTransformer();
				lo_xml.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				for (int ln_2 = 0; ln_2 < lo_produtos.getLength(); ln_2++) {
					StringWriter ls_xml = new StringWriter();
					lo_xml.transform(new DOMSource(lo_produtos.item(ln_2)), new StreamResult(ls_xml));
					lo_parametro.io_valor_loja_parametro[ln_2] = new DalbeTorValorLojaParametroConfiguracao(ls_xml.toString());
				}
			}

			NodeList lo_taxas = lo_cfg.getElementsByTagName("conciliacao");
			lo_cfg_data.io_cfg_conciliacao = new DalbeTorConfiguracaoData.Conciliacao[lo_taxas.getLength()];
			for (int ln_1 = 0; ln_1 < lo_taxas.getLength(); ln_1++) {
				Element lo_elemento = (Element) lo_taxas.item(ln_1);
				DalbeTorConfiguracaoData.Conciliacao lo_taxa = lo_cfg_data.io_cfg_conciliacao[ln_1] = new DalbeTorConfiguracaoData.Conciliacao();
				lo_taxa.in_taxa_percentual = new VeSDecimal(lo_elemento.getAttribute("taxa_percentual"));
				lo_taxa.is_rede = AtributoGet(lo_elemento, "rede");
				String ls_banco = AtributoGet(lo_elemento, "banco");
				// banco and parcela are optional; when present they must be whole numbers, else
				// the whole read fails.
				lo_taxa.in_banco = (ls_banco == null ? null : new VeSInteger(Long.parseLong(ls_banco)));
				lo_taxa.is_tipo_cartao = AtributoGet(lo_elemento, "tipo_cartao");
				lo_taxa.is_administrador = AtributoGet(lo_elemento, "administrador");
				lo_taxa.is_pagamento = AtributoGet(lo_elemento, "pagamento");
				lo_taxa.is_financiado = AtributoGet(lo_elemento, "financiado");
				String ls_parcela = AtributoGet(lo_elemento, "parcela");
				lo_taxa.in_parcela = (ls_parcela == null ? null : new VeSInteger(Long.parseLong(ls_parcela)));
				lo_taxa.is_produto = AtributoGet(lo_elemento, "produto");
				lo_taxa.is_concessionaria = AtributoGet(lo_elemento, "concessionaria");
			}

			// Emptied first so that messages taken out of the file stop being used.
			this.io_mensagens.clear();
			NodeList lo_mensagens = lo_cfg.getElementsByTagName("mensagem");
			for (int ln_1 = 0; ln_1 < lo_mensagens.getLength(); ln_1++) {
				Element lo_elemento = (Element) lo_mensagens.item(ln_1);
				this.io_mensagens.put(lo_elemento.getAttribute("original"), lo_elemento.getAttribute("rede"));
			}
			this.io_cfg_data = lo_cfg_data;
		} catch (VBIXmlException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new VBIXmlException("Configuracao da loja invalida: " + this.is_uri, ex);
		}
	}

	public DalbeTorConfiguracaoData ConfiguracaoDataGet() {
		return this.io_cfg_data;
	}

	// Null when the shop uses no PIN-pad
	public String TerminalPinpadModeloGet() {
		return this.is_pinpad_modelo;
	}

	public String[] getTiposPagamentos() {
		return this.is_tipos_pagamentos;
	}

	// Indexes of the parameters that name a network
	public int[] RedeIndexGet() {
		// Parameters whose networks are X, none and Y give {0, 2}.
		return IntStream.range(0, this.io_cfg_data.io_cfg_parametro.length)
				.filter(ln_1 -> this.io_cfg_data.io_cfg_parametro[ln_1].io_valor_loja_rede.is_rede != null).toArray();
	}

	public String RedeMensagemEspecificaGet(String as_mensagem, boolean ab_acento_tirar) {
		return this.RedeMensagemEspecificaGet(as_mensagem, null, ab_acento_tirar);
	}

	// The network's wording of the message when the configuration has one, filled with the arguments
	public String RedeMensagemEspecificaGet(String as_mensagem, Object[] ao_argumentos, boolean ab_acento_tirar) {
		// An unknown message is itself the pattern, so it also goes through MessageFormat: "Valor
		// {0}" with {"10"} gives "Valor 10", with no arguments the placeholder stays {0}, and a
		// lone apostrophe is taken as quoting and dropped.
		String ls_mensagem = MessageFormat.format(this.io_mensagens.getOrDefault(as_mensagem, as_mensagem), ao_argumentos);
		return ab_acento_tirar ? VeSString.AcentoTirar(ls_mensagem) : ls_mensagem;
	}
}
