/*
 * Processes the transactions that an interaction requests: a confirmation or undo is settled with
 * the server at once; a new request is processed on its own thread, asking the commercial
 * application for what is missing, sending it to the server and answering with the result.
 */
package dalbetor.client.interaction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.DalbeTorClientAutomationInteraction;
import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.DalbeTorClientDatastore;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.VSPagueClientLog;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.transacao.cartao.DalbeTorBotaoCartaoProcessar;
import dalbetor.client.graphic.transacao.cartao.DalbeTorCampoCartaoNumero;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.server.DalbeTorClientToServer;
import dalbetor.structure.DalbeTorTransacao;
import lib.VeSUtil;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;

/**
 * Serves transaction requests that arrive through an interaction. TransactionRequest reads the
 * request: one that already carries an answer, or whose response is "078", is settled at once on
 * the caller's thread, by finding its client sequence among the pending records of the client log
 * and confirming or undoing it at the server. Any other request becomes io_transacao and runs
 * TransacaoProcessar on a new thread. That thread may open the progress window, gets the card
 * number, PIN and amount it lacks from the PIN-pad or the application, sends the transaction to
 * the server, records an approved second leg as pending and answers the interaction. io_transacao,
 * io_thd_processing and io_wn_processar are shared between the caller and that thread, and
 * ForRequestWait joins it; ib_janela and in_timeout are read by the thread, so set them before
 * TransactionRequest.
 */
public class DalbeTorClientTransactionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClientTransactionManager.class);
	/**
	 * Shared by every manager in the JVM; incrementAndGet gives each constructor a distinct value
	 * even when several threads build managers at once.
	 */
	private static final AtomicInteger in_transaction_contador = new AtomicInteger();

	public final DalbeTorClient io_client;
	public final DalbeTorClientToServer io_client_to_server;
	public final DalbeTorClientDatastore io_datastore;
	// The processing window, while a transaction is processed
	public volatile DalbeTorWindowProcessar io_wn_processar;
	/**
	 * Written only by PinpadComunicacaoIniciar: true after building or opening the PIN-pad threw,
	 * false after it succeeded, untouched when no model is configured.
	 */
	public boolean ib_falha_pinpad = false;

	private final String is_transaction_id;
	/**
	 * Volatile because the processing thread clears it while other threads read it through
	 * TransactionGet, isProcessingTransaction and TransacaoNaoNecessitaPinpadGet.
	 */
	private volatile DalbeTorTransacao io_transacao;
	/**
	 * Holds the thread of the latest new request and is never cleared, so ThreadProcessingGet can
	 * return a thread that has already ended.
	 */
	private volatile Thread io_thd_processing;
	/**
	 * Read once, at the start of TransacaoProcessar; when false no window is built and
	 * io_wn_processar stays null.
	 */
	private boolean ib_janela = true;
	// How long a prompt waits for the application, in ms; 0 leaves the default to the interaction
	private int in_timeout = 0;

	public DalbeTorClientTransactionManager(DalbeTorClient ao_client) {
		this.io_client = ao_client;
		this.io_client_to_server = ao_client.ClientToServerGet();
		this.io_datastore = ao_client.DatastoreGet();
		// The first manager of the process gets "1", the next "2", and so on; the id also names
		// the processing thread.
		this.is_transaction_id = String.valueOf(in_transaction_contador.incrementAndGet());
	}

	public String getTransactionId() {
		return this.is_transaction_id;
	}

	public DalbeTorClientDatastore DatastoreGet() {
		return this.io_datastore;
	}

	// The transaction in progress until its answer is sent, else null
	public DalbeTorTransacao TransactionGet() {
		return this.io_transacao;
	}

	public boolean isProcessingTransaction() {
		return this.io_transacao != null;
	}

	public Thread ThreadProcessingGet() {
		return this.io_thd_processing;
	}

	public void WindowProgressInstanciar(boolean ab_janela) {
		this.ib_janela = ab_janela;
	}

	public void WindowProgressInstanciar() {
		this.WindowProgressInstanciar(true);
	}

	// Seconds that this transaction's prompts wait for the application; none or 0 for the default
	public void TransacaoProcessarSet(VeSInteger an_segundos) {
		// Stored in milliseconds: 30 seconds gives 30000, and null gives 0, which
		// CartaoNumeroObter turns into 120 seconds for the card read.
		this.in_timeout = (an_segundos == null ? 0 : an_segundos.intValue() * 1000);
	}

	public void ForRequestWait() {
		Thread lo_thd_processing = this.io_thd_processing;
		try {
			// Skipped when no request was started, and when called from the processing thread
			// itself, since a thread joining itself would wait forever.
			if ((lo_thd_processing != null) && (lo_thd_processing != Thread.currentThread())) {
				lo_thd_processing.join();
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so the caller can still see that it was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	public boolean TransacaoNaoNecessitaPinpadGet() {
		DalbeTorTransacao lo_transacao = this.io_transacao;
		// True in any of three cases: no PIN-pad object exists, no transaction is in progress, or
		// the type in progress lacks the "Cartão " prefix.
		return (this.io_client.PinpadGet() == null) || (lo_transacao == null) || !CartaoTipoVerificar(lo_transacao.is_tipo);
	}

	// The network's key in TRANSACAO_REDE_GRUPO for the name the application writes, else the name
	public String CompatibilidadeTransacaoRedeGet(String as_rede) {
		// Searches the values, not the keys, ignoring case; a match returns its key, whose
		// spelling can differ from the value. An unknown name, or null (equalsIgnoreCase is false
		// for null), comes back unchanged.
		for (Map.Entry<String, String> lo_rede : DalbeTorClientUtil.TRANSACAO_REDE_GRUPO.entrySet()) {
			if (lo_rede.getValue().equalsIgnoreCase(as_rede)) {
				return lo_rede.getKey();
			}
		}
		return as_rede;
	}

	// Builds and opens the PIN-pad when the shop configuration names a model
	public synchronized void PinpadComunicacaoIniciar() {
		// Without a configured model the method returns at once and leaves both the PIN-pad and
		// ib_falha_pinpad as they were.
		if (this.io_datastore.TerminalPinpadModeloGet() == null) {
			return;
		}
		try {
			// Built once per client and reused afterwards. When "pinpad.chave_mestra" is absent,
			// getProperty returns null and trim throws, which lands in the catch and sets
			// ib_falha_pinpad.
			if (this.io_client.PinpadGet() == null) {
				this.io_client.PinpadSet(new DalbeTorPinpad(this.io_client.ArgumentsClientGet().getProperty("pinpad.especificacao", "2.00").trim(),
						VeSUtil.HexaToByte(this.io_client.ArgumentsClientGet().getProperty("pinpad.chave_mestra").trim()),
						DalbeTorClient.ApplicationNameGet()));
			}
			// Opens only a closed PIN-pad, so calling this before every card read costs nothing
			// when it is already connected.
			if (!this.io_client.PinpadGet().Connected()) {
				this.io_client.PinpadGet().PP_Open();
			}
			this.ib_falha_pinpad = false;
		} catch (Exception ex) {
			LOGGER.error("Problema ao abrir o PIN-Pad", ex);
			this.ib_falha_pinpad = true;
		}
	}

	// Settles at the server ("Confirmar" or "Desfazer") the logged transaction of the
	// transaction's client sequence, by its NSU, and marks the record settled
	public boolean pendenteAutomaticoResolver(String as_acao, DalbeTorTransacao ao_transacao) {
		try {
			// A null in_nsu_original throws here, and the catch turns that into false.
			long ln_nsu = ao_transacao.in_nsu_original.longValue();
			// Only the exact text "Confirmar" confirms; any other action, null included, undoes.
			boolean lb_resolvida = "Confirmar".equals(as_acao) ? this.io_client_to_server.Confirmar(ln_nsu)
					: this.io_client_to_server.Desfazer(ln_nsu);
			if (lb_resolvida) {
				// The log record is marked only after the server settled it; on false or on an
				// exception the record stays pending for a later attempt.
				this.io_client.LogGet().PendenteResolver(ao_transacao.in_sequencial_client.longValue(), as_acao);
			}
			return lb_resolvida;
		} catch (Exception ex) {
			LOGGER.error("Problema ao resolver a transacao pendente", ex);
			return false;
		}
	}

	public void TransactionRequest(DalbeTorClientAutomationInteraction ao_interaction) throws DalbeTorClientException {
		DalbeTorTransacao lo_transacao = ao_interaction.Receive();
		if (lo_transacao.ib_tem_resposta || "078".equals(lo_transacao.is_resposta)) {
			VSPagueClientLog.Transacao lo_log = this.io_client.LogGet()
					.findBySequencialClientPending(lo_transacao.in_sequencial_client.longValue());
			// The sequence the application sends must belong to a record the log still holds as
			// pending.
			if (lo_log == null) {
				throw new DalbeTorClientException("Sequencial enviado nao e de uma transacao pendente.");
			}
			// The NSU always comes from the log record; whatever NSU the application sent is
			// overwritten.
			lo_transacao.in_nsu_original = new VeSInteger(lo_log.getNsu());
			// An answer present means confirm; the "078" case without an answer means undo.
			if (!this.pendenteAutomaticoResolver(lo_transacao.ib_tem_resposta ? "Confirmar" : "Desfazer", lo_transacao)) {
				throw new DalbeTorClientException("O servidor nao resolveu a transacao pendente");
			}
			return;
		}
		// Set before the thread starts, so isProcessingTransaction is already true when this
		// method returns.
		this.io_transacao = lo_transacao;
		this.io_thd_processing = new Thread(() -> this.TransacaoProcessar(ao_interaction, lo_transacao),
				"Processing-" + this.is_transaction_id);
		this.io_thd_processing.start();
	}

	private void TransacaoProcessar(DalbeTorClientAutomationInteraction ao_interaction, DalbeTorTransacao ao_transacao) {
		try {
			if (this.ib_janela) {
				this.io_wn_processar = new DalbeTorWindowProcessar(ao_interaction.TransacaoRequisitadaSet());
				this.io_wn_processar.setVisible(DalbeTorClient.VISIBLE);
			}
			// The pending-administration request neither reaches the server as a transaction nor
			// collects a card; the finally block still closes the window.
			if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE.equals(ao_transacao.is_tipo)) {
				this.PendentesDesfazer(ao_interaction, ao_transacao);
				return;
			}
			// Only card types collect data here: the number when it is null or empty, then the
			// amount when in_valor is null.
			if (CartaoTipoVerificar(ao_transacao.is_tipo)) {
				DalbeTorTransacao.TransacaoCartao lo_cartao = ao_transacao.TransacaoCartaoGet();
				if ((lo_cartao.is_cartao_numero == null) || lo_cartao.is_cartao_numero.isEmpty()) {
					this.CartaoNumeroObter(ao_interaction, ao_transacao, lo_cartao);
				}
				if (ao_transacao.in_valor == null) {
					DalbeTorClientToAutomation lo_pergunta = this.PerguntaGet("Informe o valor", "transacao_valor", "D");
					// Sent with in_timeout, where 0 leaves the wait to the interaction; the reply
					// is then checked against the prompt's collect sequence.
					ao_interaction.Send(lo_pergunta, this.in_timeout, true, ao_transacao);
					DalbeTorClientToAutomation lo_resposta = ao_interaction.RespostaAplicacaoComercialConsistir(
							lo_pergunta.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
					this.RespostaConsistir(lo_resposta);
					try {
						// The trimmed text sets both values to the same object, so " 12.50 "
						// yields 12.50; text that does not parse becomes the invalid-data message.
						ao_transacao.in_valor = ao_transacao.in_valor_original = new VeSDecimal(lo_resposta.automacao_coleta_informacao.trim());
					} catch (NumberFormatException ex) {
						throw new DalbeTorClientException(DalbeTorClientAutomationInteraction.MENSAGEM_DADOS_INVALIDOS);
					}
				}
			}
			this.io_client_to_server.TransacaoProcessar(ao_transacao);
			// Only a second leg (in_perna equal to 2) with an approved response is logged as
			// pending, under its client sequence and NSU; a later confirm or undo request, or
			// PendentesDesfazer, settles it.
			if ((ao_transacao.in_perna != null) && (ao_transacao.in_perna.compareTo(2L) == 0)
					&& DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transacao.is_resposta)) {
				this.io_client.LogGet().PendenteGravar(ao_transacao.in_sequencial_client.longValue(), ao_transacao.in_nsu.longValue());
			}
			if ((this.io_client.PinpadGet() != null) && this.io_client.PinpadGet().CartaoRemoverVerificar()) {
				// The card comes out before the answer, while the application shows the server's text
				ao_interaction.sendRespostaVideo(this.PerguntaGet(ao_transacao.io_problem == null ? ao_transacao.is_resposta_video
						: VeSException.MessageGet(ao_transacao.io_problem), null, null), this.in_timeout, null, ao_transacao, true);
			}
			// Cleared before the answer goes out, so once the requester has its answer the manager
			// no longer reports a transaction in progress.
			this.io_transacao = null;
			ao_interaction.Send(ao_transacao);
		} catch (DalbeTorClientException ex) {
			// Asking the application failed: the cancellation prompt answers it
			this.io_transacao = null;
			// The exception travels with an empty prompt; the transaction itself goes back
			// unchanged.
			ao_interaction.Send(new DalbeTorClientToAutomation(), null, true, ao_transacao, ex);
		} catch (Exception ex) {
			LOGGER.error("Problema ao processar a transacao", ex);
			// Any other failure is kept in io_problem and the transaction goes back as the answer;
			// a failed send is only logged, since this thread has no caller to tell.
			ao_transacao.io_problem = ex;
			this.io_transacao = null;
			try {
				ao_interaction.Send(ao_transacao);
			} catch (Exception ex_send) {
				LOGGER.error("Problema ao responder a transacao", ex_send);
			}
		} finally {
			// Cleared again here for the paths that return early; the window is disposed on every
			// path.
			this.io_transacao = null;
			if (this.io_wn_processar != null) {
				this.io_wn_processar.dispose();
				this.io_wn_processar = null;
			}
		}
	}

	// The card number: read on the PIN-pad, with a debit card's PIN, else asked of the application
	private void CartaoNumeroObter(DalbeTorClientAutomationInteraction ao_interaction, DalbeTorTransacao ao_transacao,
			DalbeTorTransacao.TransacaoCartao ao_cartao) throws Exception {
		this.PinpadComunicacaoIniciar();
		DalbeTorPinpad lo_pinpad = this.io_client.PinpadGet();
		if ((lo_pinpad != null) && lo_pinpad.Connected()) {
			// PP_GetCard takes seconds: an in_timeout of 0 gives 120, and 45000 ms gives 45.
			ao_cartao.is_cartao_numero = lo_pinpad.PP_GetCard(this.in_timeout == 0 ? 120 : this.in_timeout / 1000);
			if (ao_cartao.is_cartao_numero == null) {
				throw new DalbeTorClientException(DalbeTorClientAutomationInteraction.MENSAGEM_INFORMACAO_INEXISTENTE);
			}
			ao_cartao.is_entrada = "Pinpad";
			try {
				// Only a card whose own type equals "Débito" asks for the PIN; just whether a
				// block came back matters here. An interrupt of this thread while it waits for the
				// PIN becomes the cancelled-by-application message.
				if (DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO.equals(ao_cartao.is_tipo) && (DalbeTorBotaoCartaoProcessar
						.SenhaColetar(lo_pinpad, ao_cartao.is_cartao_numero, this.io_client.getWorkingkeyCrypt()) == null)) {
					throw new DalbeTorClientException(DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA);
				}
			} catch (InterruptedException ex) {
				throw new DalbeTorClientException(DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA_AC);
			}
		} else {
			// Without a connected PIN-pad, the number is typed in the application and the window
			// shows the card-number field.
			this.io_wn_processar.ComponentAtualSet(new DalbeTorCampoCartaoNumero());
			ao_interaction.Send(this.PerguntaGet("Informe o numero do cartao", "transacao_cartao_numero", "N"),
					this.in_timeout, true, ao_transacao);
			DalbeTorClientToAutomation lo_resposta = ao_interaction.RetornoCartaoNumeroConsistir();
			this.RespostaConsistir(lo_resposta);
			ao_cartao.is_cartao_numero = lo_resposta.automacao_coleta_informacao.trim();
			ao_cartao.is_entrada = "Digitado";
		}
		// Converted with the platform's default charset.
		ao_cartao.ih_cartao_numero = ao_cartao.is_cartao_numero.getBytes();
	}

	// Undoes every transaction that the client log holds pending and names them in the answer
	private void PendentesDesfazer(DalbeTorClientAutomationInteraction ao_interaction, DalbeTorTransacao ao_transacao)
			throws Exception {
		List<VSPagueClientLog.Transacao> lo_pendentes = this.io_client.LogGet().PendentesGet();
		// Cleared before any answer is sent, so the requester never sees this administration
		// request as still in progress.
		this.io_transacao = null;
		if (lo_pendentes.isEmpty()) {
			// With nothing pending, the answer is the not-confirmation code, and the server is not
			// called.
			ao_transacao.is_resposta = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION.toString();
			ao_interaction.Send(ao_transacao);
			return;
		}
		StringBuilder ls_mensagem = new StringBuilder("Transacoes pendentes desfeitas:");
		// Each record gets its own undo, and a failure does not stop the loop; two records give,
		// e.g., "Transacoes pendentes desfeitas: sequencial 5 NSU 123; sequencial 6 NSU 124 (nao
		// desfeita);".
		for (VSPagueClientLog.Transacao lo_pendente : lo_pendentes) {
			DalbeTorTransacao lo_transacao = new DalbeTorTransacao();
			lo_transacao.in_sequencial_client = new VeSInteger(lo_pendente.getSequencialClient());
			lo_transacao.in_nsu_original = new VeSInteger(lo_pendente.getNsu());
			boolean lb_desfeita = this.pendenteAutomaticoResolver("Desfazer", lo_transacao);
			ls_mensagem.append(" sequencial ").append(lo_pendente.getSequencialClient()).append(" NSU ")
					.append(lo_pendente.getNsu()).append(lb_desfeita ? "" : " (nao desfeita)").append(';');
		}
		ao_interaction.AdministracaoPendentePacoteConfirmacaoEnviar(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION,
				ls_mensagem.toString());
	}

	// A prompt for one field of the given collect type
	private DalbeTorClientToAutomation PerguntaGet(String as_mensagem, String as_palavra_chave, String as_tipo) {
		DalbeTorClientToAutomation lo_pergunta = new DalbeTorClientToAutomation();
		// Every prompt starts with return 0 and a message of exactly one line.
		lo_pergunta.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
		lo_pergunta.automacao_coleta_mensagem = new String[] { as_mensagem };
		lo_pergunta.automacao_coleta_palavra_chave = as_palavra_chave;
		lo_pergunta.automacao_coleta_tipo = as_tipo;
		return lo_pergunta;
	}

	// The application's answer must continue (return 0) and carry the information asked for
	private void RespostaConsistir(DalbeTorClientToAutomation ao_resposta) throws DalbeTorClientException {
		// A return other than 0 ends the transaction with the application's first message line, or
		// the cancelled-by-application message when it sent none; a return of 0 with blank
		// information counts as missing data.
		if (DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION.compareTo(ao_resposta.automacao_coleta_retorno) != 0) {
			throw new DalbeTorClientException(ao_resposta.automacao_coleta_mensagem != null ? ao_resposta.automacao_coleta_mensagem[0]
					: DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA_AC);
		}
		if ((ao_resposta.automacao_coleta_informacao == null) || ao_resposta.automacao_coleta_informacao.isBlank()) {
			throw new DalbeTorClientException(DalbeTorClientAutomationInteraction.MENSAGEM_INFORMACAO_INEXISTENTE);
		}
	}

	// The card types are the TRANSACAO_TIPO_CARTAO_* names, all of them "Cartão ..."
	private static boolean CartaoTipoVerificar(String as_tipo) {
		// The check is case-sensitive and needs the space: "Cartão Vender" matches, while "Conta
		// Cartão Consultar" and a type written without the accent do not.
		return (as_tipo != null) && as_tipo.startsWith("Cartão ");
	}
}
