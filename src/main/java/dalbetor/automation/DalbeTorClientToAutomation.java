/*
 * One packet of the link with the commercial application. Each public field is a tag. On the
 * wire a packet is one tag a line, tag="value", lines joined by LF and read ended by LF or CRLF; a
 * list is tag="a";"b"; a value may hold line breaks and ends at a quote followed by a line end,
 * ";" or the end of the text.
 * Numbers are digits, amounts carry a point and dates are dd/MM/yyyy HH:mm:ss. Only non-null
 * fields are written, and unknown tags are ignored when read.
 */
package dalbetor.automation;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lib.type.VBIDatetime;
import lib.type.VBITypes;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;

/**
 * Each public field is a tag: the reader finds the field by the tag's name with getField and the
 * writer lists fields with getFields, so renaming a field renames its tag on the wire, and only
 * names of lowercase letters, digits and underscores can be read back.
 */
public class DalbeTorClientToAutomation {

	private static final String LINHA_FIM = "\n";
	/**
	 * A tag must match this whole; a tag such as "Retorno", or an empty one, is not ignored as
	 * unknown but makes the packet invalid.
	 */
	private static final Pattern TAG_NOME = Pattern.compile("[a-z0-9_]+");

	// Service and its answer
	public String servico;
	/**
	 * Fields of VeSInteger, VeSDecimal and VBIDatetime are filled through ValorConverter, so an
	 * empty value in the packet leaves them null.
	 */
	public VeSInteger retorno;
	public VeSInteger sequencial;
	public String[] mensagem;
	public VeSInteger estado;
	public String aplicacao;
	public String aplicacao_tela;
	public String versao;

	// Transaction
	public String[] transacao;
	public String[] transacao_opcao;
	public String transacao_rede;
	public String transacao_rede_cnpj;
	public String[] transacao_produto;
	public String[] transacao_operadora;
	public String[] transacao_taxa;
	public VeSDecimal transacao_valor;
	public VeSDecimal transacao_valor_ajuste;
	public VeSDecimal transacao_valor_maximo;
	public VeSDecimal transacao_valor_saque;
	public VeSDecimal transacao_valor_taxa_embarque;
	public VeSDecimal transacao_valor_taxa_servico;
	public String transacao_tipo_cartao;
	public String transacao_pagamento;
	public String transacao_financiado;
	public VeSInteger transacao_parcela;
	/**
	 * Array fields take every value of a list in order, so a list of two amounts gives two
	 * elements.
	 */
	public VeSDecimal[] transacao_parcela_valor;
	public VBIDatetime[] transacao_parcela_vencimento;
	public VBIDatetime[] transacao_data;
	public VBIDatetime transacao_vencimento;
	public VeSInteger transacao_nsu;
	public VeSInteger transacao_nsu_rede;
	public String transacao_autorizacao;
	public VeSInteger transacao_codigo_vspague;
	public VeSInteger transacao_codigo_dalbetor;
	public String transacao_resposta;
	public VeSInteger transacao_processar;
	public String transacao_informacao;
	public String transacao_administradora;
	public String transacao_modalidade_pagamento;
	public String transacao_payment_id;
	public String transacao_administracao_usuario;
	public String transacao_administracao_senha;
	public String transacao_comprovante_1via;
	public String transacao_comprovante_2via;
	public String transacao_comprovante_resumido;
	public String transacao_comprovante_email;
	public String transacao_comprovante_sms;

	// Card
	public String cartao_numero;
	public String cartao_validade;
	public String cartao_codigo_seguranca;
	public String transacao_cartao_numero;
	public String transacao_cartao_validade;
	public String transacao_cartao_codigo_seguranca;
	public String codigo_bandeira;

	// Phone, bill, cheque, address and loyalty
	public String transacao_telefone_ddd;
	public String transacao_telefone_numero;
	public String transacao_codigo_barras;
	public String transacao_banco;
	public String transacao_cheque_cmc7;
	public VBIDatetime transacao_cheque_vencimento;
	public String transacao_cnpj_cpf;
	public String transacao_endereco_numero;
	public String transacao_endereco_complemento;
	public String transacao_endereco_cep;
	public String transacao_endereco_apartamento;
	public String transacao_endereco_bloco;
	public String transacao_endereco_bairro;
	public String transacao_fidelidade_codigo_funcionario;
	public String transacao_fidelidade_cpf_portador;

	// Split payment
	public String[] transacao_vendedor;
	public String transacao_vendedor_identificador_pagamento;
	public String transacao_vendedor_identificador_transacao;

	// Shop and sub-acquirer
	public String estabelecimento;
	public String estabelecimento_codigo;
	public String loja;
	public String terminal;
	public String automacao_loja_cnpj_cpf;
	public String automacao_soft_descriptor;
	public String automacao_mcc_dinamico;
	public String automacao_pagamento_fracionado;
	public String autenticacao_xid;
	public String autenticacao_ucaf;
	public String autenticacao_eci;
	public String identificador_facilitador_pagamento;
	public String carteira_digital;
	public String identificador_carteira_digital;
	public String transacao_subadquirente_mcc;
	public String transacao_subadquirente_identificacao;
	public String transacao_subadquirente_cnpj_cpf;
	public String transacao_subadquirente_nome;
	public String transacao_subadquirente_endereco;
	public String transacao_subadquirente_cidade;
	public String transacao_subadquirente_estado;
	public String transacao_subadquirente_pais;
	public String transacao_subadquirente_cep;
	public String transacao_subadquirente_logradouro;
	public String transacao_subadquirente_razao_social;
	public String transacao_subadquirente_telefone;
	public String transacao_subadquirente_bairro;
	public String transacao_subadquirente_complemento;
	public String transacao_subadquirente_endereco_numero;
	public String transacao_subadquirente_identificacao_facilitador;
	public String transacao_subadquirente_url;
	public String transacao_submerchant_endereco;
	public String transacao_submerchant_cep;
	public String transacao_submerchant_cnpj;
	public String transacao_submerchant_estado;
	public String transacao_submerchant_identificacao;
	public String transacao_submerchant_mcc;

	// PIN-pad tables
	public VBIDatetime pinpad_tabela_versao;
	public String[] pinpad_rede;
	public String[] pinpad_rede_emv_tag_mandatoria;
	public String[] pinpad_rede_emv_tag_opcional;
	public String[] pinpad_tabela_aid;
	public String[] pinpad_tabela_certificado_revogado;
	public String[] pinpad_tabela_chave_publica;

	// Field collection
	public VeSInteger automacao_coleta_sequencial;
	public VeSInteger automacao_coleta_retorno;
	public String[] automacao_coleta_mensagem;
	public String automacao_coleta_palavra_chave;
	public String automacao_coleta_tipo;
	public String automacao_coleta_timeout;
	public String automacao_coleta_informacao;
	public String automacao_coleta_transacao_resposta;

	public DalbeTorClientToAutomation() {
	}

	// Text that is not a whole packet, a value of the wrong type among them, raises VeSException
	public DalbeTorClientToAutomation(String as_pacote) {
		// A worked read: retorno="0", an LF, then mensagem="A";"B" gives tag retorno with value 0,
		// skips the LF as white space, then gives mensagem with the list A, B.
		int ln_posicao = 0;
		while (true) {
			while ((ln_posicao < as_pacote.length()) && Character.isWhitespace(as_pacote.charAt(ln_posicao))) {
				ln_posicao++;
			}
			if (ln_posicao >= as_pacote.length()) {
				return;
			}
			// The tag is everything from the current position to the next =" in the text; when
			// none is left the tag is empty and fails the name check.
			int ln_igual = as_pacote.indexOf("=\"", ln_posicao);
			String ls_tag = (ln_igual < 0 ? "" : as_pacote.substring(ln_posicao, ln_igual));
			if (!TAG_NOME.matcher(ls_tag).matches()) {
				throw new VeSException("Pacote invalido a partir de: " + as_pacote.substring(ln_posicao));
			}
			List<String> lo_valores = new ArrayList<>();
			ln_posicao = ln_igual + 1;
			do {
				int ln_fim = ln_posicao;
				// A value ends at a quote followed by LF, CRLF, ;" or the end of the text; any
				// other quote stays in the value, so a="x"y" reads as x"y.
				do {
					ln_fim = as_pacote.indexOf('"', ln_fim + 1);
				} while ((ln_fim >= 0) && (ln_fim + 1 < as_pacote.length())
						&& !as_pacote.startsWith(LINHA_FIM, ln_fim + 1) && !as_pacote.startsWith("\r" + LINHA_FIM, ln_fim + 1)
						&& !as_pacote.startsWith(";\"", ln_fim + 1));
				// No closing quote at all, as in a="x, means the text was cut short.
				if (ln_fim < 0) {
					throw new VeSException("Valor da tag " + ls_tag + " incompleto");
				}
				// An empty value, as in a="", gives an empty string here.
				lo_valores.add(as_pacote.substring(ln_posicao + 1, ln_fim));
				ln_posicao = ln_fim + 1;
			} while (as_pacote.startsWith(";\"", ln_posicao) && (++ln_posicao > 0));
			// A tag that appears twice keeps the later value, since each one sets the field again.
			this.TagSet(ls_tag, lo_valores);
		}
	}

	/**
	 * Every value is converted into an array of the field's element type; a field that is not an
	 * array takes element 0, which the reader always supplies, so retorno="1";"2" sets retorno to
	 * 1 and drops 2.
	 */
	private void TagSet(String as_tag, List<String> ao_valores) {
		Field lo_field;
		try {
			lo_field = this.getClass().getField(as_tag);
		} catch (NoSuchFieldException ex) {
			return;
		}
		Class<?> lo_tipo = lo_field.getType().isArray() ? lo_field.getType().getComponentType() : lo_field.getType();
		Object lo_valor = Array.newInstance(lo_tipo, ao_valores.size());
		for (int ln_1 = 0; ln_1 < ao_valores.size(); ln_1++) {
			Array.set(lo_valor, ln_1, ValorConverter(lo_tipo, ao_valores.get(ln_1)));
		}
		try {
			lo_field.set(this, lo_field.getType().isArray() ? lo_valor : Array.get(lo_valor, 0));
		} catch (IllegalAccessException ex) {
			throw new VeSException(ex.getMessage(), ex);
		}
	}

	// Empty text is null for every type but String
	private static Object ValorConverter(Class<?> ao_tipo, String as_valor) {
		// For a non-String field an empty value round-trips: toString writes a null element as ""
		// and reading "" gives null again.
		if (as_valor.isEmpty() && (ao_tipo != String.class)) {
			return null;
		}
		try {
			// The converter class is looked up by the element type's canonical name, a new one
			// parses the text, and what ValueGet returns is stored as is, so Array.set accepts it
			// only when it is of the field's type.
			VBITypes lo_valor = VBITypes.PRIMITIVE_OBJECTS.get(ao_tipo.getCanonicalName()).getDeclaredConstructor().newInstance();
			lo_valor.ValueSet(as_valor, null);
			return lo_valor.ValueGet();
		} catch (ReflectiveOperationException ex) {
			throw new VeSException(ex.getMessage(), ex);
		}
	}

	/**
	 * Nulls every public field whose name starts with automacao_coleta_, the eight collection tags
	 * here, so the next toString leaves them out while all other tags stay as they were.
	 */
	public void TagAutomacaoColetaLimpar() {
		for (Field lo_field : this.getClass().getFields()) {
			if (lo_field.getName().startsWith("automacao_coleta_")) {
				try {
					lo_field.set(this, null);
				} catch (IllegalAccessException ex) {
					throw new VeSException(ex.getMessage(), ex);
				}
			}
		}
	}

	@Override
	public String toString() {
		List<String> lo_linhas = new ArrayList<>();
		// getFields gives no fixed order, so the order of the lines written may vary; the reader
		// does not depend on it.
		for (Field lo_field : this.getClass().getFields()) {
			try {
				Object lo_valor = lo_field.get(this);
				if ((lo_valor == null) || Modifier.isStatic(lo_field.getModifiers())) {
					continue;
				}
				// A single value is wrapped in a one-element array so one loop writes both kinds;
				// mensagem holding A and null writes mensagem="A";"".
				Object lo_lista = lo_valor.getClass().isArray() ? lo_valor : new Object[] { lo_valor };
				StringBuilder ls_linha = new StringBuilder(lo_field.getName()).append('=');
				for (int ln_1 = 0; ln_1 < Array.getLength(lo_lista); ln_1++) {
					Object lo_elemento = Array.get(lo_lista, ln_1);
					ls_linha.append(ln_1 > 0 ? ";" : "").append('"').append(lo_elemento == null ? "" : lo_elemento).append('"');
				}
				lo_linhas.add(ls_linha.toString());
			} catch (IllegalAccessException ex) {
				throw new VeSException(ex.getMessage(), ex);
			}
		}
		// No LF follows the last line; an object with every field null gives an empty text, which
		// the constructor reads back as an object with every field null.
		return String.join(LINHA_FIM, lo_linhas);
	}
}
