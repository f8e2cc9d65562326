/*
 * A transaction as the client hands it to the server and back: what the application asked for,
 * the parts the handlers fill (card, phone, bill, cheque, loyalty, split) and the server's answer.
 */
package dalbetor.structure;

import dalbetor.structure.splitpagamento.TransacaoSplitPagamento;
import lib.VeSUtil;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

/**
 * A mutable carrier for one transaction: public request fields, the application and shop data,
 * answer fields the server fills, and private parts reached only through accessors. The
 * transaction manager reads is_tipo and the card part to pick what to collect, writes in_valor and
 * in_nsu_original, and reads the answer fields after the server call. The card part and the
 * loyalty part are single objects replaced on each new instance. Phones, bills and cheques are
 * arrays that grow by appending one element per add. clone copies the fields only.
 */
public class DalbeTorTransacao implements Cloneable {

	// Request
	public String is_tipo;
	public String is_rede;
	public String is_pagamento;
	public String is_financiado;
	public VeSInteger in_parcelas;
	public VeSDecimal[] in_parcela_valor;
	public VBIDatetime[] id_parcela_vencimento;
	/**
	 * When the manager asks the application for the amount, in_valor and in_valor_original get the
	 * same VeSDecimal object.
	 */
	public VeSDecimal in_valor;
	public VeSDecimal in_valor_original;
	public VeSDecimal in_valor_ajuste;
	public VeSDecimal in_valor_maximo;
	public VeSDecimal in_valor_saque;
	public VeSDecimal in_taxa_embarque;
	public VeSDecimal in_taxa_servico;
	/**
	 * The NSU a confirm or undo acts on; the manager overwrites it from the pending log record
	 * before settling.
	 */
	public VeSInteger in_nsu_original;
	/**
	 * The key of the client log's pending records; a confirm or undo request must carry the
	 * sequence of one of them.
	 */
	public VeSInteger in_sequencial_client;
	public VBIDatetime[] id_transacao_data;
	public VBIDatetime id_transacao_original;
	public VBIDatetime id_transacao_referencia;
	public String is_transacao_produto;
	public String[] is_transacao_opcao;
	public String is_transacao_informacao;
	public String[] is_transacao_vendedor;
	public String is_administracao_usuario;
	public String is_administracao_senha;
	public String is_comprovante_email;
	public String is_comprovante_sms;
	public String is_cpf;
	public String is_endereco_numero;
	public String is_endereco_complemento;
	public String is_endereco_cep;
	public String is_endereco_apto;
	public String is_endereco_bloco;
	public String is_endereco_bairro;

	// Commercial application and shop
	public String is_automacao_nome;
	public String is_automacao_nome_pinpad;
	public String is_automacao_versao;
	public String is_automacao_soft_descriptor;
	public String is_automacao_mcc_dinamico;
	public String is_automacao_pagamento_fracionado;
	public String is_automacao_loja_cnpj_cpf;
	public String is_autenticacao_xid;
	public String is_autenticacao_ucaf;
	public String is_autenticacao_eci;
	public String is_identificador_facilitador_pagamento;
	public String is_carteira_digital;
	public String is_identificador_carteira_digital;
	public String is_transacao_subadquirente_mcc;
	public String is_transacao_subadquirente_identificacao;
	public String is_transacao_subadquirente_cnpj_cpf;
	public String is_transacao_subadquirente_nome;
	public String is_transacao_subadquirente_endereco;
	public String is_transacao_subadquirente_cidade;
	public String is_transacao_subadquirente_estado;
	public String is_transacao_subadquirente_pais;
	public String is_transacao_subadquirente_cep;
	public String is_transacao_subadquirente_logradouro;
	private String transacaoSubadquirenteRazaoSocial;
	private String transacaoSubadquirenteTelefone;
	private String transacaoSubadquirenteBairro;
	private String transacaoSubadquirenteComplemento;
	private String transacaoSubadquirenteEnderecoNumero;
	private String transacaoSubadquirenteIdentificacaoFacilitador;
	private String transacaoSubadquirenteUrl;
	public String is_transacao_submerchant_endereco;
	public String is_transacao_submerchant_cep;
	public String is_transacao_submerchant_cnpj;
	public String is_transacao_submerchant_estado;
	public String is_transacao_submerchant_identificacao;
	public String is_transacao_submerchant_mcc;
	private String modalidadePagamento;

	// Answer
	public boolean ib_tem_resposta;
	public String is_resposta;
	public String is_resposta_video;
	/**
	 * Set by the manager when processing fails with something other than a client exception; its
	 * message then replaces is_resposta_video in the remove-card prompt.
	 */
	public Throwable io_problem;
	/**
	 * A value of 2 together with an approved response makes the manager log the transaction as
	 * pending.
	 */
	public VeSInteger in_perna;
	public VeSInteger in_sequencial;
	public VeSInteger in_nsu;
	public VeSInteger in_nsu_rede;
	public String is_autorizacao;
	public String is_identificacao;
	public String is_estabelecimento;
	public String is_loja;
	public String is_terminal;
	public String is_rede_cnpj;
	public VBIDatetime id_server_recebido_data_hora;
	public String is_comprovante_primeira_via;
	public String is_comprovante_segunda_via;
	public String is_comprovante_resumido;
	private String paymentId;

	// Parts
	private TransacaoCartao io_cartao;
	private TransacaoTelefone[] io_telefone;
	private TransacaoConta[] io_conta;
	private TransacaoCheque[] io_cheque;
	private TransacaoFidelidade io_fidelidade;
	private TransacaoSplitPagamento transacaoSplitPagamento;

	public static class TransacaoCartao {
		public String is_cartao_numero;
		/**
		 * The bytes of is_cartao_numero, taken with the platform's default charset once the number
		 * is known.
		 */
		public byte[] ih_cartao_numero;
		/**
		 * "Pinpad" when the number was read on the PIN-pad, "Digitado" when the application typed
		 * it.
		 */
		public String is_entrada;
		public VBIDatetime id_validade;
		public String is_cvv2;
		/**
		 * The card's own type; the PIN is asked for only when it equals
		 * TRANSACAO_CARTAO_TIPO_DEBITO.
		 */
		public String is_tipo;
		public String is_administradora;
		public String codigoBandeira;
	}

	public static class TransacaoTelefone {
		public String is_telefone_ddd;
		public String is_telefone_numero;
		public String is_telefone_operadora;
		public VeSDecimal in_telefone_valor_recarga;
	}

	public static class TransacaoConta {
		public String is_codigo_barra;
		public String is_banco;
		public VeSDecimal in_valor;
		public VBIDatetime id_vencimento_data;
	}

	public static class TransacaoCheque {
		public String is_cheque_cmc7;
		public VeSDecimal in_cheque_valor;
		public VBIDatetime id_cheque_vencimento;
		public String is_cheque_cnpj_cpf;
		public String is_cheque_telefone_ddd;
		public String is_cheque_telefone;
		public String is_cheque_cep;
	}

	public static class TransacaoFidelidade {
		public VeSDecimal in_valor_operacao;
		public String is_codigo_funcionario;
		public String is_cpf_portador;
	}

	// A new card part, attached at once
	public TransacaoCartao TransacaoCartaoInstanciar() {
		// The assignment's value is the new part, so the caller fills the very object now
		// attached; any earlier card part is dropped.
		return this.io_cartao = new TransacaoCartao();
	}

	public void TransacaoCartaoSet(TransacaoCartao ao_cartao) {
		this.io_cartao = ao_cartao;
	}

	public TransacaoCartao TransacaoCartaoGet() {
		return this.io_cartao;
	}

	public void TransacaoCartaoRemove() {
		this.io_cartao = null;
	}

	public TransacaoTelefone TransacaoTelefoneAdd() {
		TransacaoTelefone lo_telefone = new TransacaoTelefone();
		// Each call appends one phone and returns it.
		this.io_telefone = ArrayAdd(this.io_telefone, new TransacaoTelefone[] { lo_telefone });
		return lo_telefone;
	}

	public void TransacaoTelefoneaRelacaoSet(TransacaoTelefone[] ao_telefone) {
		this.io_telefone = ao_telefone;
	}

	public TransacaoTelefone TransacaoTelefoneGet() {
		// Returns the first phone even after several adds, and null when none was added; an empty
		// array given to TransacaoTelefoneaRelacaoSet makes it throw
		// ArrayIndexOutOfBoundsException.
		return this.io_telefone == null ? null : this.io_telefone[0];
	}

	public TransacaoConta TransacaoContaAdd() {
		TransacaoConta lo_conta = new TransacaoConta();
		this.io_conta = ArrayAdd(this.io_conta, new TransacaoConta[] { lo_conta });
		return lo_conta;
	}

	public void TransacaoContaRelacaoSet(TransacaoConta[] ao_conta) {
		this.io_conta = ao_conta;
	}

	public TransacaoConta TransacaoContaUltimoGet() {
		// The most recently added bill: with three bills this reads index 2.
		return this.io_conta == null ? null : this.io_conta[this.io_conta.length - 1];
	}

	public TransacaoCheque TransacaoChequeInstanciar() {
		// Unlike TransacaoCartaoInstanciar, nothing is attached; the cheque counts only after
		// TransacaoChequeAdd.
		return new TransacaoCheque();
	}

	public void TransacaoChequeAdd(TransacaoCheque ao_cheque) {
		this.io_cheque = ArrayAdd(this.io_cheque, new TransacaoCheque[] { ao_cheque });
	}

	public TransacaoCheque[] TransacaoChequeGet() {
		return this.io_cheque;
	}

	public void TransacaoFidelidadeAdd() {
		// Replaces any loyalty part already present.
		this.io_fidelidade = new TransacaoFidelidade();
	}

	public TransacaoFidelidade TransacaoFidelidadeGet() {
		return this.io_fidelidade;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] ArrayAdd(T[] ao_lista, T[] ao_novos) {
		// On the first add the one-element array is stored as is; later adds concatenate into an
		// array of one more element.
		return ao_lista == null ? ao_novos : (T[]) VeSUtil.ArrayConcatenate(ao_lista, ao_novos);
	}

	public TransacaoSplitPagamento getTransacaoSplitPagamento() {
		return this.transacaoSplitPagamento;
	}

	public void setTransacaoSplitPagamento(TransacaoSplitPagamento transacaoSplitPagamento) {
		this.transacaoSplitPagamento = transacaoSplitPagamento;
	}

	public String getModalidadePagamento() {
		return this.modalidadePagamento;
	}

	public void setModalidadePagamento(String modalidadePagamento) {
		this.modalidadePagamento = modalidadePagamento;
	}

	public String getPaymentId() {
		return this.paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public void setTransacaoSubadquirenteRazaoSocial(String transacaoSubadquirenteRazaoSocial) {
		this.transacaoSubadquirenteRazaoSocial = transacaoSubadquirenteRazaoSocial;
	}

	public void setTransacaoSubadquirenteTelefone(String transacaoSubadquirenteTelefone) {
		this.transacaoSubadquirenteTelefone = transacaoSubadquirenteTelefone;
	}

	public void setTransacaoSubadquirenteBairro(String transacaoSubadquirenteBairro) {
		this.transacaoSubadquirenteBairro = transacaoSubadquirenteBairro;
	}

	public void setTransacaoSubadquirenteComplemento(String transacaoSubadquirenteComplemento) {
		this.transacaoSubadquirenteComplemento = transacaoSubadquirenteComplemento;
	}

	public void setTransacaoSubadquirenteEnderecoNumero(String transacaoSubadquirenteEnderecoNumero) {
		this.transacaoSubadquirenteEnderecoNumero = transacaoSubadquirenteEnderecoNumero;
	}

	public void setTransacaoSubadquirenteIdentificacaoFacilitador(String transacaoSubadquirenteIdentificacaoFacilitador) {
		this.transacaoSubadquirenteIdentificacaoFacilitador = transacaoSubadquirenteIdentificacaoFacilitador;
	}

	public void setTransacaoSubadquirenteUrl(String transacaoSubadquirenteUrl) {
		this.transacaoSubadquirenteUrl = transacaoSubadquirenteUrl;
	}

	// A copy of the transaction's own fields; the parts are shared
	@Override
	public DalbeTorTransacao clone() {
		try {
			// Shallow: fields of the clone can be reassigned without touching the original, but
			// arrays such as in_parcela_valor and the answer objects are the same instances in
			// both.
			return (DalbeTorTransacao) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot occur while the class implements Cloneable; it only satisfies the checked
			// exception of super.clone.
			throw new IllegalStateException(ex);
		}
	}
}
