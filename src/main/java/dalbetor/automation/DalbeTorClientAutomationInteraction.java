/*
 * Connects a commercial application, which talks over a VeSComm link, to the payment client's
 * transaction manager. A receive thread reads text packets, splits them on SEQUENCE_FINAL and
 * sends each one either to a service handler (start, activate, query, execute, deactivate, finish,
 * collect, ask, show) or, when it carries collect tags, to a queue as the answer to a
 * field-collection prompt. Handlers fill a DalbeTorTransacao, pass it to the manager and later
 * turn the result into a reply packet. Approved two-leg transactions are kept pending until they
 * are confirmed or undone. A prompt sent with a timeout blocks on the receive thread's monitor
 * until a reply is dispatched. The ib_responder_aplicacao_comercial flag decides whether
 * AutomationSend may write to the link.
 */
package dalbetor.automation;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.VBI;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.file.VBIFile;
import lib.security.VBISecurity;
import lib.security.VBISecurityException;
import lib.thread.VBIThread;
import lib.type.VBIDatetime;
import lib.type.VBIPeriod;
import lib.type.VBITypes;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSString;
import lib.xml.VBIXmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.InstanceCallback;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.VSPagueClientLog;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.graphic.transacao.cartao.VSPagueCampoCartaoNumero;
import dalbetor.client.graphic.transacao.cartao.DalbeTorBotaoCartaoProcessar;
import dalbetor.client.graphic.transacao.cartao.DalbeTorCampoCartaoNumero;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.interaction.DalbeTorTransactionInteraction;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorException;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorValorLojaParametroConfiguracao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;
import dalbetor.structure.splitpagamento.TransacaoSplitPagamento;

/**
 * Abstract base that is, at the same time, the runnable body of its own receive thread (run) and
 * the DalbeTorTransactionInteraction the manager calls back through Send, Receive and
 * TransacaoRequisitadaSet. All handler state lives in instance fields that the receive thread, the
 * daemon threads started for collect and show, and the manager's threads all read and write.
 */
public abstract class DalbeTorClientAutomationInteraction
		implements DalbeTorTransactionInteraction, Runnable, Observer {

	protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClientAutomationInteraction.class);

	/**
	 * Gate checked by AutomationSend: a packet goes out only while this is true. After each send
	 * it stays true only if the packet was a PIN-pad service (show, collect, ask). Otherwise it
	 * turns false until run, Processing or the card-removal and timeout paths set it back to true.
	 * As a result, at most one non-PIN-pad reply leaves per received packet unless one of those
	 * paths reopens the gate.
	 */
	protected boolean ib_responder_aplicacao_comercial;
	/**
	 * Sequence of the last execute request for the pending-administration type;
	 * AdministracaoPendentePacoteConfirmacaoEnviar uses it as the reply sequence, and it stays
	 * null until such a request arrives.
	 */
	private VeSInteger in_sequencial_administracao_pendente = null;
	private final DalbeTorClientTransactionManager io_transaction_manager;
	/**
	 * Transaction built from the current execute request and returned by Receive.
	 * pendenteMemoriaVerificar also overwrites it with the pending entry, or null, for every
	 * service packet, so its value can change before any handler runs.
	 */
	protected DalbeTorTransacao io_transaction_receive;
	/**
	 * Approved second-leg transactions that wait for confirmation or undo, keyed by the client
	 * sequence that created them. TransacaoRespostaVerificar stores clones here, and RequestCheck
	 * or TransacaoDesfazer remove the entry once it is resolved.
	 */
	public final SortedMap<VeSInteger, DalbeTorTransacao> io_transaction_pendente = new TreeMap<>();
	/**
	 * Messages for error return codes that the commercial application itself may send in an
	 * execute request. RequestCheck replies with the matching text, and a code missing from this
	 * map gets no reply at all.
	 */
	private final SortedMap<VeSInteger, String> io_smp_return_message_error = new TreeMap<>();
	private VeSComm io_communication;
	private final InstanceCallback instanceCallback;
	/**
	 * Receive thread, whose object also serves as the monitor. Send waits on it for a collect
	 * reply, and ThreadReceiveNotify and Finalize notify on it.
	 */
	protected final VBIThread io_thd_receive;
	/**
	 * Counter for collect-prompt sequences. Send pre-increments it before each prompt, so the
	 * first prompt after ServicoExecutar resets it to 0 carries 1. Synthesized empty replies and
	 * the remove-card prompt in sendRespostaVideo reuse the current value without incrementing it.
	 */
	protected int in_sequencial_incrementar = 0;
	/**
	 * Highest service sequence accepted so far. Replies echo it, and SequencialMenorVerificar
	 * compares against it to reject stale requests; it is null until the first service packet
	 * passes validation.
	 */
	protected VeSInteger in_sequencial_ultimo;
	/**
	 * True while the last dispatched packet was a collect reply; PinpadClose sends a remove-card
	 * prompt only in that state.
	 */
	private boolean ib_being_collected = false;
	/**
	 * Copy of transacao_opcao from the last execute request, kept here as well as in the
	 * transaction.
	 */
	public String[] is_transacao_opcao = null;

	/**
	 * Name, PIN-pad display name and version of the commercial application, captured by
	 * ServicoIniciar and copied into every transaction that ServicoExecutar builds; they stay null
	 * until a start service arrives.
	 */
	private String is_automacao_nome = null;
	private String is_automacao_nome_pinpad = null;
	private String is_automacao_versao = null;

	/**
	 * Raw transaction name of the last execute request, kept so that TransacaoRequisitadaSet can
	 * report two specific boleto literals back unchanged instead of the mapped type.
	 */
	private String is_automation_transaction = null;

	/**
	 * Packet terminator. Send appends it to every outgoing packet, and Processing uses it as the
	 * split pattern for incoming data; its characters carry no regex meaning, so String.split
	 * matches them literally, and several packets in one read are handled in order.
	 */
	public static final String SEQUENCE_FINAL = "\r\n\t\t\r\n\t\t\t\r\n\t\t\r\n\t";
	public static final String MENSAGEM_RETIRE_CARTAO = "RETIRE O CARTAO";
	public static final String MENSAGEM_TRANSACAO_CANCELADA = "Transação cancelada";
	public static final String MENSAGEM_TRANSACAO_CANCELADA_AC = "Transação cancelada pela Aplicação Comercial";
	public static final String MENSAGEM_INFORMACAO_INEXISTENTE = "Transação cancelada: Informação não recebida da Aplicação Comercial";
	public static final String MENSAGEM_DADOS_INVALIDOS = "Transação cancelada: Dados inválidos recebidos pela aplicação comercial";
	private static final String MENSAGEM_ERRO_SERVICO_EXECUTAR = "Transação cancelada: Problema ao desmontar o serviço executar recebido da aplicação comercial";
	private static final String MENSAGEM_SEQUENCIAL_CONFIRMACAO_INVALIDO =
	"Transação cancelada: Sequencial recebido não é de uma transação pendente";
	private final String MENSAGEM_ERRO_GENERICO =
	"Transação cancelada: Erro genérico! Consulte o LOG do sistema para maiores detalhes";
	private static final String MENSAGEM_SEQUENCIAL_INVALIDO = "Sequencial invalido";
	/**
	 * Placeholder that handlers replace with a tag name, so a missing version is reported as "Tag
	 * <versao> inexistente ou seu conteudo é inválido".
	 */
	public static final String TAG_INVALIDA = "<TAG_INVALIDA>";
	public static final String MENSAGEM_TAG_INVALIDA = "Tag " + DalbeTorClientAutomationInteraction.TAG_INVALIDA
			+ " inexistente ou seu conteudo é inválido";
	/**
	 * Sentinel value 99, reset each time AutomationToService runs. AtualizacaoParametrosRealizar
	 * requests a status update only while the value still equals 99, then moves it off 99 so that
	 * further calls within the same dispatch skip the request.
	 */
	private VeSInteger in_parametro_atualizar = new VeSInteger(99L);
	// Tags confidenciais mascaradas no log; o valor indica o tipo de coleta a mascarar (null = qualquer tipo)
	private final HashMap<String, String> io_arl_tag_confidencial = new HashMap<>();

	/**
	 * Keyword and collect type of the last prompt sent, recorded by TraceAutomacao('S') and read
	 * by the next TraceAutomacao('R') to decide whether the logged reply must be masked.
	 */
	private String is_palavra_chave = null;
	private String is_coleta_tipo = null;

	/**
	 * Transaction identifier taken from the manager, used only in thread names and log text.
	 */
	private final String transactionId;

	/**
	 * Hands collect replies from the receive thread to the code waiting for them.
	 * AutomationToService clears it at the start of every dispatch, so it holds at most the latest
	 * reply; the consistency methods poll it with a 1 ms timeout.
	 */
	private final LinkedBlockingQueue<DalbeTorClientToAutomation> receivedCollectAutomations = new LinkedBlockingQueue<>();

	/**
	 * Set by ServicoMostrar when the message is one of four fixed codes; those messages are shown
	 * only after the card has been removed.
	 */
	private boolean ib_prende_mostragem = false;

	/**
	 * Builds an interaction with no communication link and no instance callback by delegating to
	 * the full constructor with nulls.
	 */
	public DalbeTorClientAutomationInteraction(DalbeTorClientTransactionManager ao_transaction_manager)
			throws Exception {
		this(ao_transaction_manager, null, null);
	}

	/**
	 * Order matters: every field that run() reads (io_communication, instanceCallback, the error
	 * table) is assigned before the receive thread is started on the last lines.
	 * ao_transaction_manager must be non-null because its transaction id is read first.
	 */
	public DalbeTorClientAutomationInteraction(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm,
			final InstanceCallback instanceCallback) throws Exception {
		super();
		// Texts used by RequestCheck when the commercial application sends one of these error
		// codes as the return of an execute request.
		this.io_smp_return_message_error.put(DalbeTorClientUtil.RETURN_CODE_ERROR_CLIENT_TO_SERVER,
				"Problema na comunicacao Client x Server");
		this.io_smp_return_message_error.put(DalbeTorClientUtil.RETURN_CODE_ERROR_CLIENT_CANCEL,
				"Transacao cancelada pelo Client");
		this.io_smp_return_message_error.put(DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS,
				"Parametros insuficientes ou invalidos");
		this.io_smp_return_message_error.put(DalbeTorClientUtil.RETURN_CODE_ERROR_SERVER_TO_ACQUIRER,
				"Problemas de comunicacao com a Rede");
		this.io_smp_return_message_error.put(DalbeTorClientUtil.RETURN_CODE_ERROR_TIMEOUT,
				"Tempo excedido ao aguardar uma resposta");

		// Card-number tags are masked in the log only when the collect type is N. Security code,
		// expiry and administration password are masked for any type. The same names drive the
		// reflective wipe in TraceCriptografar.
		this.io_arl_tag_confidencial.put("cartao_numero", "N");
		this.io_arl_tag_confidencial.put("cartao_codigo_seguranca", null);
		this.io_arl_tag_confidencial.put("cartao_validade", null);
		this.io_arl_tag_confidencial.put("transacao_cartao_numero", "N");
		this.io_arl_tag_confidencial.put("transacao_cartao_codigo_seguranca", null);
		this.io_arl_tag_confidencial.put("transacao_cartao_validade", null);
		this.io_arl_tag_confidencial.put("transacao_administracao_senha", null);

		this.transactionId = ao_transaction_manager.getTransactionId();

		this.io_transaction_manager = ao_transaction_manager;
		this.io_communication = ao_comm;
		this.instanceCallback = instanceCallback;

		// The client application is unlocked only when an application port was configured in its
		// arguments.
		if (io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() != null) {
			io_transaction_manager.io_client.ApplicationUnlock();
		}

		// Reconnects only when a link object was supplied and reports itself disconnected; how the
		// arguments null and 50 are used is up to VeSComm.Connect.
		if ((this.io_communication != null) && (this.io_communication.Disconnected())) {
			this.io_communication.Connect(null, 50);
		}
		// The thread is built with this object as its Runnable, so starting it runs run() and
		// begins polling the link.
		this.io_thd_receive = this.ThreadReceive();
		this.io_thd_receive.Start();
	}

	public final DalbeTorClientTransactionManager TransactionManagerGet() {
		return this.io_transaction_manager;
	}

	/**
	 * Adds an exception to a collect prompt before sending it. The message becomes the exception's
	 * text when getMessage is non-null, else the prompt's existing message, else a default
	 * cancellation text. A null return is set to RETURN_CODE_ERROR_INDEFINED. For non-collect
	 * sends the throwable is ignored.
	 */
	public void Send(DalbeTorClientToAutomation ao_automation, Integer an_timeout, boolean ab_collect,
			DalbeTorTransacao ao_transaction, Throwable ao_throwable) {

		if ((ao_throwable != null) && (ab_collect)) {
			ao_automation.automacao_coleta_mensagem = ((ao_throwable.getMessage() != null ? new String[] {
					VeSException.MessageGet(ao_throwable) } : (ao_automation.automacao_coleta_mensagem != null ? ao_automation.automacao_coleta_mensagem
							: new String[] { DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA + ". Refaça a transação" })));
			if ((ao_automation.automacao_coleta_retorno == null)
					|| (ao_automation.automacao_coleta_retorno
							.compareTo(DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED) == 0)) {
				ao_automation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
			}
		}
		this.Send(ao_automation, an_timeout, ab_collect, ao_transaction);
	}

	/**
	 * Two paths. A collect prompt gets a fresh sequence, an optional timeout tag and, when timeout
	 * is non-null, a blocking wait for the reply. A non-collect packet is either sent as given or,
	 * when a transaction is passed, replaced by the reply built from that transaction.
	 */
	public void Send(DalbeTorClientToAutomation ao_automation, Integer timeout, boolean ab_collect,
			DalbeTorTransacao ao_transaction) {

		try {
			if (ab_collect) {
				if (this.io_communication != null) {

					// Retorno 9: cancelamento, a coleta passa a aguardar a retirada do cartao
					if (DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED.compareTo(ao_automation.automacao_coleta_retorno) == 0) {

						// Dropping the timeout means a cancellation prompt never waits for an
						// answer. State 3 is the value AutomationToService tests before treating
						// an incoming return 9 as an abort of the processing thread.
						this.io_transaction_manager.io_wn_processar.EstadoAtualSet(3);
						timeout = null;

						// The remove-card prompt goes out as its own collect packet with return 1
						// and its own pre-incremented sequence. The gate is then reopened so the
						// cancellation packet itself can still be sent, and failures of
						// PP_RemoveCard are only logged.
						if ((this.io_transaction_manager.io_client.PinpadGet() != null)
								&& (this.io_transaction_manager.io_client.PinpadGet().CartaoRemoverVerificar())) {

							DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation();
							lo_automation_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
							lo_automation_send.automacao_coleta_mensagem = new String[] { DalbeTorClientAutomationInteraction.MENSAGEM_RETIRE_CARTAO };
							lo_automation_send.automacao_coleta_sequencial = new VeSInteger(
									++this.in_sequencial_incrementar);
							this.AutomationSend(lo_automation_send);
							this.ib_responder_aplicacao_comercial = true;
							try {

								this.io_transaction_manager.io_client.PinpadGet().PP_RemoveCard();

							} catch (Exception ex) {
								DalbeTorClientAutomationInteraction.LOGGER.warn("erro na execucao do retire do cartao",
										ex);
							}
						}

						// Example: with no transaction and a flow that needs the PIN-pad, the
						// response is "TO"; with a transaction carrying is_resposta, that value is
						// used; in every other case "78".
						ao_automation.automacao_coleta_transacao_resposta = ((ao_transaction == null)
								&& (!this.TransactionManagerGet().TransacaoNaoNecessitaPinpadGet()) ? "TO"
										: (((ao_transaction != null) && (ao_transaction.is_resposta != null) ? ao_transaction.is_resposta
												: "78")));

					}
					// Pre-increment, so consecutive prompts carry 1, 2, 3 after ServicoExecutar
					// resets the counter; RespostaAplicacaoComercialConsistir expects the reply to
					// echo this exact value.
					ao_automation.automacao_coleta_sequencial = new VeSInteger(++this.in_sequencial_incrementar);

					// The timeout tag is written in whole seconds, and only for timeouts of at
					// least 1000 ms. Example: 30000 gives "30", 150000 is capped to 120000 and
					// gives "120", 500 writes no tag but still waits 500 ms below.
					if (timeout != null && timeout.intValue() >= 1000) {

						/* Timeout zero ou maior que 2 minutos assume o valor padrao. */
						ao_automation.automacao_coleta_timeout = String.valueOf(this.getTimeOutPadrao(timeout).intValue() / 1000);
					}
					this.AutomationSend(ao_automation);
					if (timeout != null) {

						timeout = this.getTimeOutPadrao(timeout);

						VBIDatetime ld_timeout = null;
						// A deadline is kept only above 1000 ms, so a timeout of exactly 1000 ms
						// waits one second but never produces the timeout message below.
						if (timeout.intValue() > 1000) {

							ld_timeout = (new VBIDatetime()).Add(new VBIPeriod(0L, 0L, 0L, timeout.intValue()));
						}

						// Blocks on the receive thread's monitor until ThreadReceiveNotify runs
						// after a reply is dispatched, Finalize runs, or the timeout elapses; a reply
						// queued before the wait began is not waited for again. An interruption is
						// logged and treated like a wake-up.
						synchronized (this.io_thd_receive) {
							try {
								if (this.receivedCollectAutomations.isEmpty()) {
									this.io_thd_receive.wait(timeout.intValue());
								}
							} catch (InterruptedException ex) {
								DalbeTorClientAutomationInteraction.LOGGER
										.info("Interrompida a Thread que aguarda a coleta de campos {}",
												this.transactionId);
							}
						}

						// Whether the wait timed out is decided by the clock, not by how wait
						// returned. Example: with 30000 ms, a reply that wakes the thread after 10
						// s leaves now before the deadline, so nothing extra is sent; a full wait
						// ends on the deadline itself or after it.
						if ((ld_timeout != null) && (!ld_timeout.After(new VBIDatetime()))) {
							VBI.Trace("Tempo excedido ao aguardar resposta da aplicação comercial "
									+ ("(" + (timeout.intValue() / 1000) + " segundos)"));
							this.ib_responder_aplicacao_comercial = true;

							// The timeout notice reuses the prompt's packet with the timeout
							// return code and goes through Send(String) directly, so it bypasses
							// the AutomationSend gate.
							ao_automation.automacao_coleta_mensagem = new String[] {
									"Tempo excedido ao aguardar resposta da aplicação comercial "
											+ ("(" + (timeout.intValue() / 1000) + " segundos)") };
							ao_automation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_TIMEOUT;
							this.Send(ao_automation.toString());
						}
					}
				}
			} else { // Quando nao for coleta, como o retorno da transacao executar

				// When a transaction is given, the packet passed in is discarded and replaced by
				// the reply built from that transaction, so any message or return placed in it by
				// the caller is lost.
				if (ao_transaction != null) {
					ao_automation = this.TransacaoRespostaVerificar(ao_transaction);
				}
				this.AutomationSend(ao_automation);
			}
		} catch (VeSComm.VeSCommException ex) {
			VBI.Trace("Problema ao enviar o pacote à aplicação comercial");
			DalbeTorClientAutomationInteraction.LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Parses the raw text of one packet into its tag fields; parse errors surface as VeSException
	 * to Processing.
	 */
	DalbeTorClientToAutomation ClientToAutomationGet(final String as_keyword_value) throws VeSException {

		return new DalbeTorClientToAutomation(as_keyword_value);
	}

	/**
	 * Names the receive thread after the concrete class and the transaction id so that log lines
	 * from several instances can be told apart.
	 */
	private final VBIThread ThreadReceive() {
		return new VBIThread(this.getClass().getSimpleName() + ".Receive-" + this.transactionId,
				false,
				false,
				true, false, this);
	}

	/**
	 * The receive loop keeps running until its thread has been interrupted by Interrupt, either on
	 * disconnect or from Finalize.
	 */
	boolean threadReceiveAlive() {

		return (!this.io_thd_receive.Interrupted());
	}

	@Override
	public void run() {
		StringBuilder ls_buffer = new StringBuilder();
		int tentativaLeituraBuffer = 0;
		// Bytes the callback read before this instance existed are placed at the head of the
		// buffer so that the first packet is not lost; getReadTemporary must return a non-null
		// array.
		if (this.instanceCallback != null) {
			byte[] initialBuffer = this.instanceCallback.getReadTemporary();
			if (initialBuffer.length > 0) {
				ls_buffer.append(new String(initialBuffer));
				DalbeTorClientAutomationInteraction.LOGGER
						.info("Reutilizando byte inicial lido quando aberta a instância: {}", ls_buffer.toString());
			}
		}
		while (this.threadReceiveAlive()) {

			try {
				// Counts loop passes that start with text still waiting from a failed parse. It is
				// reset after every successful Processing, so only consecutive failures add up.
				if (ls_buffer.length() > 0) {
					tentativaLeituraBuffer++;
				}

				// Waits up to 1000 ms for data; a null result with an empty buffer just loops
				// again.
				VeSComm.VeSCommReceive lo_receive = this.io_communication.ReceiveAny(1000L);

				if ((lo_receive == null) && (ls_buffer.length() == 0)) {
					continue;
				} else if ((lo_receive != null)
						&& ((lo_receive.ih_buffer == null) || (lo_receive.ih_buffer.length == 0))) {
					// An empty packet is treated as a failed parse, so it adds to the retry count
					// only when text is already pending.
					throw new Throwable("Pacote vazio");
				}

				// O buffer pode chegar cortado; acumula ate conseguir processar
				if (lo_receive != null)
					ls_buffer.append(new String(lo_receive.ih_buffer));
				// When Processing throws, the text from the failed packet on stays in ls_buffer and
				// the next read is appended to it, so a packet split across two reads is parsed
				// whole on the second pass; the buffer is cleared only after success.
				this.Processing(ls_buffer);
				ls_buffer.delete(0, ls_buffer.length());
				tentativaLeituraBuffer = 0;
			} catch (VeSComm.VBICommDisconnectedException
					| InterruptedException ex) {

				// A disconnect or interruption marks the thread interrupted, which ends the while
				// condition on the next check.
				this.io_thd_receive.Interrupt(null);
			} catch (Throwable ex) {
				DalbeTorClientAutomationInteraction.LOGGER.info("Tentativa {}", tentativaLeituraBuffer);
				// The first failure happens with the counter at 0, and each later pass adds
				// 1, so the buffer is dropped and an error reply sent on the fifth consecutive
				// failure, when the counter reaches 4.
				if (tentativaLeituraBuffer > 3) {
					tentativaLeituraBuffer = 0;
					ls_buffer.delete(0, ls_buffer.length());
					this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);
				}
			} finally {
				// Runs after every pass, even an idle one, so a reply can always be sent for
				// whatever was just received.
				this.ib_responder_aplicacao_comercial = true;
			}

		}
		// Releases the monitor waiters, the link and the instance callback once the loop has
		// ended.
		this.Finalize();
	}

	private final void Processing(StringBuilder as_buffer) throws Throwable {

		// String.split drops a trailing empty element, so a buffer ending with the terminator
		// yields exactly its complete packets; each packet leaves the buffer before its dispatch,
		// so if a later packet fails to parse, run retries the buffer from that packet on.
		String[] ls_buffer_list = as_buffer.toString().split(DalbeTorClientAutomationInteraction.SEQUENCE_FINAL);
		for (String ls_buffer_current : ls_buffer_list) {

			DalbeTorClientToAutomation lo_automation = this.ClientToAutomationGet(ls_buffer_current);

			// The trace runs before dispatch because its masking decision depends on the prompt
			// sent last, which the handler may replace.
			this.TraceAutomacao('R', ls_buffer_current);

			int ln_fim = as_buffer.indexOf(DalbeTorClientAutomationInteraction.SEQUENCE_FINAL);
			as_buffer.delete(0, (ln_fim < 0) ? as_buffer.length()
					: (ln_fim + DalbeTorClientAutomationInteraction.SEQUENCE_FINAL.length()));
			// Each packet opens the reply gate for its own reply
			this.ib_responder_aplicacao_comercial = true;
			this.AutomationToService(lo_automation);
		}
	}

	/**
	 * Sorts one parsed packet into a service request, a collect reply or an unknown packet. Unless
	 * a branch clears lb_notify, the finally block wakes any Send that is waiting for a collect
	 * reply.
	 */
	private final void AutomationToService(DalbeTorClientToAutomation ao_automation) {

		boolean lb_notify = true;

		try {
			// Each dispatch starts with an empty collect queue, so a reply that was never consumed
			// does not answer a later prompt.
			this.receivedCollectAutomations.clear();
			this.in_parametro_atualizar = new VeSInteger(99L);

			// Service names are matched in lower case against the SERVICO_CLIENT_GRUPO keys;
			// anything else must be a collect reply or is rejected.
			if ((ao_automation.servico != null)
					&& (DalbeTorClientUtil.SERVICO_CLIENT_GRUPO.containsKey(ao_automation.servico.toLowerCase())))
			{
				try {

					this.ib_being_collected = false;
					// Sequence and return must pass these checks before the sequence is used; a
					// failure lands in the catch below as an invalid-parameters reply.
					this.TagsObrigatoriasValidar(ao_automation.sequencial, ao_automation.retorno);

					// pendenteMemoriaVerificar also replaces io_transaction_receive. A stale
					// sequence is rejected only if it is pending neither in memory nor in the
					// client log, so a confirmation or undo for an older pending transaction is
					// still accepted. Example: last 7, request with sequence 5 pending in memory,
					// accepted.
					boolean transacaoMemoriaPendente = this.pendenteMemoriaVerificar(ao_automation);
					boolean transacaoLogPendente = this.pendenciaArquivoverificar(ao_automation);
					boolean sequencialInvalido = this.SequencialMenorVerificar(ao_automation);

					if (sequencialInvalido && (!transacaoMemoriaPendente) && (!transacaoLogPendente)) {
						// Confirmation requests with a stale, unknown sequence are logged together
						// with the pending map before being rejected.
						if ((ao_automation.retorno != null)
								&& (DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION.compareTo(ao_automation.retorno) == 0)
								&& (DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR.equalsIgnoreCase(ao_automation.servico))
								&& (sequencialInvalido) && (!transacaoMemoriaPendente) && (!transacaoLogPendente)) {
							LOGGER.info("encontrado inconsistencia para a transacao {}", ao_automation.sequencial);
							this.io_transaction_pendente
									.forEach((sequencial, transacao) -> LOGGER.info("transacao {}-{}", sequencial,
											(transacao != null)));
						}
						lb_notify = false;
						DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation();

						// in_sequencial_ultimo is non-null here because SequencialMenorVerificar
						// requires it. The reply proposes the next usable sequence: with last 7 it
						// carries 8.
						VeSInteger sequencialCorrigido = this.in_sequencial_ultimo.add(1L);
						lo_automation_send.mensagem = new String[] {
								DalbeTorClientAutomationInteraction.MENSAGEM_SEQUENCIAL_INVALIDO };
						lo_automation_send.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_SEQUENCE;

						lo_automation_send.sequencial = sequencialCorrigido;
						this.Send(lo_automation_send, null, false, null);
						return;
					}
					// The accepted sequence only moves forward; a pending-transaction request with
					// an older sequence leaves it unchanged.
					if ((this.in_sequencial_ultimo == null)
							|| (ao_automation.sequencial.compareTo(this.in_sequencial_ultimo) > 0)) {
						this.in_sequencial_ultimo = ao_automation.sequencial;
					}

					if (DalbeTorClientUtil.SERVICO_CLIENT_INICIAR.equalsIgnoreCase(ao_automation.servico)) {
						this.ServicoIniciar(ao_automation);

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_ATIVAR.equalsIgnoreCase(ao_automation.servico)) {
						this.ServicoAtivar(ao_automation);

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_CONSULTAR.equalsIgnoreCase(ao_automation.servico)) {
						// Configurations with layout below 2 get the full query (enabled
						// transactions, products, rates); newer layouts get a fixed administrative
						// list.
						if (io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().getLayout() < 2) {
							this.ServicoConsultar(ao_automation);
						} else {
							servicoConsultarLayout(ao_automation);
						}
					} else if (DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR.equalsIgnoreCase(ao_automation.servico)) {

						// Nao inicia outra transacao enquanto uma estiver em processamento
						if (!this.io_transaction_manager.isProcessingTransaction()) {
							this.ServicoExecutar(ao_automation);

						} else {
							lb_notify = false;

							// sendTransactionResponse is false so the rejection is not replaced by
							// the reply of the transaction already running. lb_notify is false so
							// the prompt that transaction may be waiting on is not woken.
							this.ParametrosInvalidosRetornar(
									new RuntimeException("Requisicao ignorada: Transacao em andamento"),
									DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS, false, false);
						}

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_DESATIVAR.equalsIgnoreCase(ao_automation.servico)) {
						this.ServicoDesativar(ao_automation);

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_FINALIZAR.equalsIgnoreCase(ao_automation.servico)) {
						this.ServicoFinalizar(ao_automation);

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_COLETAR.equalsIgnoreCase(ao_automation.servico)) {
						// Collect runs on a daemon thread because it blocks on the PIN-pad, and
						// the receive loop must keep reading, for example to see an abort.
						lb_notify = false;

						Runnable runnableServicoColetar = new Runnable() {
							@Override
							public void run() {
								ServicoColetar(ao_automation);
							}
						};
						Thread handle = new Thread(runnableServicoColetar);
						handle.setDaemon(true);
						handle.setName("Servico.Coletar");
						handle.start();

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_PERGUNTAR.equalsIgnoreCase(ao_automation.servico)) {
						// Ask runs on the receive thread itself, so no further packet is read
						// until the PIN-pad selection returns.
						lb_notify = false;
						this.ServicoPerguntar(ao_automation);

					} else if (DalbeTorClientUtil.SERVICO_CLIENT_MOSTRAR.equalsIgnoreCase(ao_automation.servico)) {
						// Show also runs on its own daemon thread, since it may poll for card
						// removal every few seconds.
						lb_notify = false;

						Runnable runnableServicoMostrar = new Runnable() {
							@Override
							public void run() {
								ServicoMostrar(ao_automation);
							}
						};
						Thread handle = new Thread(runnableServicoMostrar);
						handle.setDaemon(true);
						handle.setName("Servico.Mostrar");
						handle.start();
					}

					// Returning from inside the try still runs the finally block, so every branch
					// above that leaves lb_notify true wakes the waiting prompt.
					return;

				} catch (Throwable ex) {
					this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS);
					return;
				}
			} else if ((this.ib_being_collected = this.ColetaCampoVerificar(ao_automation))) {

				try {

					try {

						// A collect reply missing its sequence or return gets an error in collect
						// form and no notify, so the waiting prompt keeps waiting until its own
						// timeout.
						this.TagsObrigatoriasValidar(ao_automation.automacao_coleta_sequencial,
								ao_automation.automacao_coleta_retorno);

					} catch (Throwable ex) {
						lb_notify = false;
						this.ParametrosInvalidosRetornar(new RuntimeException("Pacote desconhecido"),
								DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS, true);
						return;
					}

					// Queued before the abort check, so the code woken by the finally block finds
					// it with a single poll.
					receivedCollectAutomations.put(ao_automation);
					DalbeTorWindowProcessar dalbeTorWindowProcessar = io_transaction_manager.io_wn_processar;
					if (dalbeTorWindowProcessar != null) {
						// Synchronizing on the window keeps its state and current component fixed
						// while the abort decision is made.
						synchronized (dalbeTorWindowProcessar) {
							// Retorno 9 fora do estado de remover cartao: aborta o processamento em andamento
							if (dalbeTorWindowProcessar.EstadoAtualGet() != 3
									&& ao_automation.automacao_coleta_retorno != null
									&& DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED.compareTo(ao_automation.automacao_coleta_retorno) == 0) {

								// Return 9 outside state 3 interrupts the manager's processing
								// thread, cancels a PIN entry in progress with PP_Abort and clears
								// that thread reference.
								Thread lo_thd_process = io_transaction_manager.ThreadProcessingGet();
								if (lo_thd_process != null) {
									lo_thd_process.interrupt();
								}
								if (io_transaction_manager.io_client.PinpadGet() != null) {
									if (DalbeTorBotaoCartaoProcessar.io_th_password != null) {
										io_transaction_manager.io_client.PinpadGet()
												.PP_Abort(1);
										DalbeTorBotaoCartaoProcessar.io_th_password = null;
									}

									if (dalbeTorWindowProcessar.ComponentAtualGet()
											.getClass() == DalbeTorCampoCartaoNumero.class
											|| dalbeTorWindowProcessar.ComponentAtualGet()
													.getClass() == VSPagueCampoCartaoNumero.class) {
										// When a card-number field is on screen, the prompt
										// waiting for it is not woken; the interrupt above is
										// expected to end that step instead.
										lb_notify = false;
									}
								}
							}
						}
					}
				} catch (Throwable ex) {
					LOGGER.error("erro no processamento do comando abort", ex);
				}
			} else {

				// A packet with neither a known service nor collect tags is answered as invalid
				// parameters with the transaction response.
				this.ParametrosInvalidosRetornar(new RuntimeException("Pacote desconhecido"),
						DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS);
			}
		} finally {
			if (lb_notify) {
				// Wakes the waiting Send only when the branch left lb_notify true.
				this.ThreadReceiveNotify();
			}
		}
	}

	private void servicoConsultarLayout(DalbeTorClientToAutomation ao_automation) {
		// The four administrative types are joined with commas, stripped of accents and split
		// again, so each name goes out without accents. The consult flag is cleared after the
		// reply so that the next start reply no longer carries state bit 8.
		ao_automation.transacao = new String[] { DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE,
				DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL,
				DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR,
				DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR};

		ao_automation.transacao = VeSString.Split(VeSString.AcentoTirar(
				VeSUtil
						.ArrayToString(ao_automation.transacao, ",")
						.toString()),
				",");

		ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_CONSULTAR;

		ao_automation.sequencial = this.in_sequencial_ultimo;
		this.Send(ao_automation, null, false, null);

		this.io_transaction_manager.io_client.ib_servico_consultar = false;
	}

	private final void ThreadReceiveNotify() {
		// notify wakes a single waiter; only the prompt sender in Send is expected to wait on this
		// monitor.
		synchronized (this.io_thd_receive) {
			this.io_thd_receive.notify();
		}
	}

	@Override
	public DalbeTorTransacao Receive() {

		return this.io_transaction_receive;
	}

	private final void Request() throws RuntimeException {
		// Hands this interaction to the manager for processing and turns any checked failure into
		// a RuntimeException that the calling handler catches.
		try {
			this.io_transaction_manager.TransactionRequest(this);

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	void TraceAutomacao(char ac_option, String as_buffer) {
		// The log works on a fresh parse of the text, so masking never changes the packet that is
		// sent or dispatched. 'S' records the last prompt's keyword and type; 'R' masks or wipes
		// sensitive values before logging.
		DalbeTorClientToAutomation lo_client_to_automation = new DalbeTorClientToAutomation(as_buffer);
		if (ac_option == 'R') {
			// Mascara a informacao coletada quando a ultima coleta enviada era de uma tag confidencial
			if ((this.is_palavra_chave != null) && (this.io_arl_tag_confidencial.containsKey(this.is_palavra_chave))
					&& ((this.io_arl_tag_confidencial.get(this.is_palavra_chave) != null
							&& this.io_arl_tag_confidencial.get(this.is_palavra_chave).equals(this.is_coleta_tipo))
							|| this.io_arl_tag_confidencial.get(this.is_palavra_chave) == null)
					&& (lo_client_to_automation.automacao_coleta_informacao != null)) {
				// Cleared so that only the first reply after the confidential prompt is masked.
				this.is_palavra_chave = null;
				this.is_coleta_tipo = null;
				// The collected value is logged as a run of '*' built by VeSString.Align to the
				// original length.
				lo_client_to_automation.automacao_coleta_informacao = VeSString
						.Align("*", lo_client_to_automation.automacao_coleta_informacao.length(), 1, "*");
			} else {
				this.TraceCriptografar(lo_client_to_automation);
			}

		} else {
			// Every sent packet overwrites the pair, so a non-collect send resets it to whatever
			// that packet holds, usually null.
			this.is_palavra_chave = lo_client_to_automation.automacao_coleta_palavra_chave;
			this.is_coleta_tipo = lo_client_to_automation.automacao_coleta_tipo;
		}

		// The first message line loses its line breaks so that each packet stays on one log line.
		if (lo_client_to_automation.automacao_coleta_mensagem != null) {
			lo_client_to_automation.automacao_coleta_mensagem[0] = VeSString
					.Replace(lo_client_to_automation.automacao_coleta_mensagem[0], "\n", " ");
		}
		if (lo_client_to_automation.automacao_coleta_mensagem != null && lo_client_to_automation.automacao_coleta_mensagem[0]
				.contains(VeSPinpadCompartilhado.class.getName())) {
			VBI.Trace("Encontrei a mensagem " + VeSPinpadCompartilhado.class.getName());
		}
		// Outgoing packets are logged with "->" and incoming ones with "<-", without accents or
		// line breaks.
		DalbeTorClientAutomationInteraction.LOGGER.info((ac_option == 'S' ? "->" : "<-")
				+ VeSString.AcentoTirar(VeSString.Replace(lo_client_to_automation.toString().trim(), "\n", "")));
	}

	private final void TraceCriptografar(DalbeTorClientToAutomation ao_automation) {
		// For non-collect packets, each confidential tag that is also a public field with a value
		// is overwritten by reflection with the zero value of its VBITypes wrapper. If no wrapper
		// is mapped, creating it fails, or the field does not exist, the value stays and the
		// failure is only logged.
		try {

			if (!this.ColetaCampoVerificar(ao_automation)) {
				for (String ls_tag : this.io_arl_tag_confidencial.keySet().toArray(
						new String[this.io_arl_tag_confidencial.keySet().size()])) {

					try {

						Field lo_field = ao_automation.getClass().getField(ls_tag);
						Object lo_value = lo_field.get(ao_automation);
						if (lo_value != null) {

							VBITypes vbiTypes = null;
							try {
								// Finds the wrapper class through the field type's canonical name,
								// creates it and sets it to "0" so the field can take its value.
								Class<?> lo_type = VBITypes.PRIMITIVE_OBJECTS.get(lo_field.getType().getCanonicalName());
								vbiTypes = (VBITypes) lo_type.newInstance();
								vbiTypes.ValueSet("0", null);
								lo_field.set(ao_automation, vbiTypes.ValueGet());
							} catch (Exception ignores) {
								LOGGER.debug("erro ao obter objeto primitivo para apagar os dados {}", lo_field.getType().getCanonicalName(), ignores);
							}
						}

					} catch (Throwable ex) {
						LOGGER.error("Erro ao criptografar dados sensíveis do campo \"" + ls_tag + "\": "
								+ VeSException.MessageGet(ex));
					}

				}
			}
		} catch (Throwable ex) {

			LOGGER.error("Erro ao criptografar dados sensíveis: " + VeSException.MessageGet(ex));
		}
	}

	private final void TagsObrigatoriasValidar(VeSInteger an_sequencial, VeSInteger an_retorno)
			throws RuntimeException {

		// Checks run in order: sequence present, sequence above zero, return present, return not
		// below RETURN_CODE_SUCESS_CONFIRMATION. Example: sequence 0 fails with "O sequencial deve
		// ser maior que zero" before the return is looked at.
		if (an_sequencial == null) {
			throw new RuntimeException("Sequencial não recebido");
		} else if (an_sequencial.longValue() <= 0) {
			throw new RuntimeException("O sequencial deve ser maior que zero");
		} else if (an_retorno == null) {
			throw new RuntimeException("Retorno não recebido");
		} else if (an_retorno.intValue() < DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION.intValue()) {
			throw new RuntimeException("O retorno deve ser igual ou maior que zero");
		}
	}

	private void ParametrosInvalidosRetornar(Throwable ao_exception, VeSInteger an_retorno) {
		// Sends a non-collect error reply that may be replaced by the current transaction's reply.
		this.ParametrosInvalidosRetornar(ao_exception, an_retorno, false, true);
	}

	private void ParametrosInvalidosRetornar(Throwable ao_exception, VeSInteger an_retorno,
			boolean ab_coletando_campo) {
		// Same as above, but the caller chooses collect form.
		this.ParametrosInvalidosRetornar(ao_exception, an_retorno, ab_coletando_campo, true);
	}

	private void ParametrosInvalidosRetornar(Throwable ao_exception, VeSInteger an_retorno,
			boolean ab_coletando_campo, boolean sendTransactionResponse) {

		DalbeTorClientAutomationInteraction.LOGGER.error(ao_exception.getMessage(), ao_exception);
		DalbeTorTransacao transacao = this.io_transaction_manager.TransactionGet();
		String ls_exception = VeSException.MessageGet(ao_exception);
		// A null or blank exception text is replaced by the generic message, and accents are
		// stripped because the reply passes through AcentoTirar anyway.
		String[] ls_mensagem = new String[] {
				VeSString.AcentoTirar((ls_exception == null) || (ls_exception.trim().isEmpty())
						? this.MENSAGEM_ERRO_GENERICO : ls_exception) };

		DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation();
		if (ab_coletando_campo) {
			lo_automation_send.automacao_coleta_mensagem = new String[] { ls_mensagem[0] };
			lo_automation_send.automacao_coleta_sequencial = new VeSInteger(this.in_sequencial_incrementar);
			lo_automation_send.automacao_coleta_retorno = an_retorno;

		} else {
			lo_automation_send.mensagem = ls_mensagem;
			lo_automation_send.retorno = an_retorno;
			lo_automation_send.sequencial = this.in_sequencial_ultimo;
		}

		this.Send(lo_automation_send, null, ab_coletando_campo, sendTransactionResponse ? transacao : null, ao_exception);
	}

	@SuppressWarnings("unused")
	private void AtualizacaoParametrosRealizar() throws DalbeTorException {

		if (this.in_parametro_atualizar.compareTo(new VeSInteger(99L)) == 0) {// Primeira e unica vez
			this.in_parametro_atualizar = this.in_parametro_atualizar.add(VeSInteger.ONE);
			this.io_transaction_manager.io_client_to_server.StatusUpdate(true);
		}
		this.ParametrosInvalidosRetornar(new RuntimeException("Aguarde. Carregando a nova configuração ..."),
				DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS);
	}

	protected void ServicoIniciar(DalbeTorClientToAutomation ao_automation) throws VeSException {

		try {
			if (this.PinpadEmUsoVerificar()) {

				if (!this.io_transaction_manager.isProcessingTransaction()) {
					try {
						ib_responder_aplicacao_comercial = false;
						this.io_transaction_manager.io_client.PinpadConfiguracaoLimpar();
					} catch (Exception ex) {
						DalbeTorClientAutomationInteraction.LOGGER
								.error("Problema ao limpar a configuracao do PIN-Pad: ", ex);
					} finally {
						ib_responder_aplicacao_comercial = true;
					}
				}
			}

			// Name and display name are stored before the version check, so they are kept even
			// when the request is rejected for a missing version.
			this.is_automacao_nome = ao_automation.aplicacao;
			this.is_automacao_nome_pinpad = ao_automation.aplicacao_tela;
			if ((ao_automation.versao == null) || (ao_automation.versao.length() <= 0)) {
				throw new RuntimeException(DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA.replace(
						DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<versao>"));
			}
			this.is_automacao_versao = ao_automation.versao;

			// The reply echoes the client's own name and version in the same tags the application
			// used for its own.
			ao_automation.aplicacao = DalbeTorClient.ApplicationNameGet();
			ao_automation.versao = DalbeTorClient.ApplicationVersionGet().toString();
			ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;

			// Collect tags are removed so that the reply is not mistaken for a collect answer.
			ao_automation.TagAutomacaoColetaLimpar();

			ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_INICIAR;

			// Estado em bits: 1 iniciado, 2 pinpad configurado, 4 pinpad conectado, 8 consulta pendente, 128 modo 6
			ao_automation.estado = VeSInteger.ZERO;
			// The bits add up. Example: PIN-pad model configured, PIN-pad connected with no
			// failure flag, no pending query, mode 6 gives 1+2+4+128 = 135. Bit 4 can only appear
			// together with bit 2.
			ao_automation.estado = ao_automation.estado.add(1L);
			if (io_transaction_manager.DatastoreGet() != null
					&& io_transaction_manager.DatastoreGet().TerminalPinpadModeloGet() != null) {
				ao_automation.estado = ao_automation.estado.add(2L);

				if (this.io_transaction_manager.io_client.PinpadGet() != null
						&& this.io_transaction_manager.io_client.PinpadGet().Connected()
						&& !this.io_transaction_manager.ib_falha_pinpad) {
					ao_automation.estado = ao_automation.estado.add(4L);
				}
			}
			if (this.io_transaction_manager.io_client.ib_servico_consultar) {
				ao_automation.estado = ao_automation.estado.add(8L);
			}

			if (this.io_transaction_manager.io_client.in_mode == 6) {
				ao_automation.estado = ao_automation.estado.add(128L);
			}
			this.Send(ao_automation, null, false, null);

		} catch (RuntimeException ex) {
			// A missing version or other runtime failure becomes an invalid-parameters reply; a
			// VeSException propagates to AutomationToService, which answers the same way.
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS);
		}
	}

	private final void CargaTabelaGet(final DalbeTorClientToAutomation ao_automation) {

		DalbeTorConfiguracaoParametro[] lo_cfg_parametro = this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro;
		for (DalbeTorConfiguracaoParametro lo_parametro : lo_cfg_parametro) {
			if ((lo_parametro.io_valor_loja_rede.io_chip != null) && (lo_parametro.io_valor_loja_rede.io_chip.length > 0)) {

				if (ao_automation.pinpad_rede == null) {
					ao_automation.pinpad_tabela_versao = new VBIDatetime("0101000100",
							"ddMMyyyySS");
					ao_automation.pinpad_rede = new String[VeSPinpadCompartilhado.REDES.length];
					ao_automation.pinpad_rede_emv_tag_mandatoria = new String[VeSPinpadCompartilhado.REDES.length];
					ao_automation.pinpad_rede_emv_tag_opcional = new String[VeSPinpadCompartilhado.REDES.length];
					ao_automation.pinpad_tabela_aid = new String[VeSPinpadCompartilhado.REDES.length];
					ao_automation.pinpad_tabela_certificado_revogado = new String[VeSPinpadCompartilhado.REDES.length];
					ao_automation.pinpad_tabela_chave_publica = new String[VeSPinpadCompartilhado.REDES.length];
				}
				ao_automation.pinpad_tabela_versao = lo_parametro.io_valor_loja_rede.io_configuracao.id_tabela_versao != null
						&& lo_parametro.io_valor_loja_rede.io_configuracao.id_tabela_versao
								.After(ao_automation.pinpad_tabela_versao)
										? lo_parametro.io_valor_loja_rede.io_configuracao.id_tabela_versao
										: ao_automation.pinpad_tabela_versao;

				int ln_adquirente_emv = lo_parametro.io_valor_loja_rede.io_configuracao.in_emv_identificacao.intValue();
				ao_automation.pinpad_rede[ln_adquirente_emv] = lo_parametro.io_valor_loja_rede.is_rede;
				ao_automation.pinpad_tabela_aid[ln_adquirente_emv] = VeSUtil
						.ArrayToString(lo_parametro.io_valor_loja_rede.is_parametros_AID);
				ao_automation.pinpad_tabela_chave_publica[ln_adquirente_emv] = lo_parametro.io_valor_loja_rede.is_chaves_publicas != null
						? VeSUtil.ArrayToString(lo_parametro.io_valor_loja_rede.is_chaves_publicas) : null;
				ao_automation.pinpad_tabela_certificado_revogado[ln_adquirente_emv] = lo_parametro.io_valor_loja_rede.is_certificados_revogados != null
						? VeSUtil.ArrayToString(lo_parametro.io_valor_loja_rede.is_certificados_revogados) : null;

				String[] ls_tag_mandatoria = new String[lo_parametro.io_valor_loja_rede.io_chip.length];
				String[] ls_tag_opcional = new String[lo_parametro.io_valor_loja_rede.io_chip.length];
				int ln_chip = 0;
				for (DalbeTorValorLojaRedeConfiguracao.Chip lo_chip : lo_parametro.io_valor_loja_rede.io_chip) {

					ls_tag_mandatoria[ln_chip] = lo_chip.is_tags_mandatory;
					ls_tag_opcional[ln_chip] = lo_chip.is_tags_optional;
					ln_chip++;
				}
				ao_automation.pinpad_rede_emv_tag_mandatoria[ln_adquirente_emv] = VeSUtil
						.ArrayToString(ls_tag_mandatoria);
				ao_automation.pinpad_rede_emv_tag_opcional[ln_adquirente_emv] = VeSUtil
						.ArrayToString(ls_tag_opcional);
			}
		}
	}

	private final void ServicoAtivar(final DalbeTorClientToAutomation ao_automation) {
		// Echoes the activation request with the not-confirmation return and the last accepted
		// sequence.
		ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
		ao_automation.sequencial = this.in_sequencial_ultimo;
		ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_ATIVAR;
		this.Send(ao_automation, null, false, null);
	}

	private final void ServicoConsultar(final DalbeTorClientToAutomation ao_automation) {

		try {
			this.io_transaction_manager.io_datastore.Back(0);
			String[] ls_transacao = this.TransacoesHabilitadasRetornar();
			ls_transacao = (String[]) VeSUtil.ArrayConcatenate(
					new String[] { DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE,
							DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL }, ls_transacao);

			ao_automation.transacao = VeSString.Split(VeSString.AcentoTirar(
					VeSUtil.ArrayToString(ls_transacao, ",")
							.toString()),
					",");

			this.ParametrosHabilitadosProcessar(ao_automation);

			ao_automation.transacao_taxa = this.TransacaoTaxaRetornar();

			ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_CONSULTAR;

			ao_automation.sequencial = this.in_sequencial_ultimo;
			this.Send(ao_automation, null, false, null);

			this.io_transaction_manager.io_client.ib_servico_consultar = false;

		} catch (Exception ex) {
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);
		}
	}

	private final void ServicoDesativar(final DalbeTorClientToAutomation ao_automation) {

		ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
		ao_automation.sequencial = this.in_sequencial_ultimo;
		ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_DESATIVAR;
		this.Send(ao_automation, null, false, null);
	}

	protected void ServicoExecutar(final DalbeTorClientToAutomation ao_automation)
			throws DalbeTorClientException {

		try {

			// Aguarda o fim do processamento anterior antes de iniciar uma nova transacao
			if (ao_automation.retorno.compareTo(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION) == 0) {
				// For return 1, waits in 500 ms steps, with no upper bound, while the client is in
				// mode 2 and a processing window still exists.
				while ((this.io_transaction_manager.io_client.in_mode == 2)
						&& (this.io_transaction_manager.io_wn_processar != null)) {
					Thread.sleep(500L);
				}
			}

			// A fresh transaction and a collect counter of 0 per request, so the first prompt of
			// this transaction carries sequence 1.
			this.io_transaction_receive = new DalbeTorTransacao();
			this.in_sequencial_incrementar = 0;
			setException(false);
			// The visibility flag is false in modes 3 and 6; the pending-background branch below
			// may also clear it.
			DalbeTorClient.VISIBLE = (this.io_transaction_manager.io_client.in_mode != 3
					&& this.io_transaction_manager.io_client.in_mode != 6);

			// A given network is first passed through CompatibilidadeTransacaoRedeGet, which
			// writes the converted name back into the packet; the converted name must be a key of
			// TRANSACAO_REDE_GRUPO.
			if (ao_automation.transacao_rede != null
					&& ((ao_automation.transacao_rede == null
					|| !DalbeTorClientUtil.TRANSACAO_REDE_GRUPO
							.containsKey(
									ao_automation.transacao_rede = this.io_transaction_manager
											.CompatibilidadeTransacaoRedeGet(ao_automation.transacao_rede))))) {
				throw new RuntimeException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA.replace(
								DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<transacao_rede>")));
			}
			if ((ao_automation.transacao == null) || (ao_automation.transacao.length <= 0)) {

				throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
						.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<transacao>")));

			}

			// A card part is created for every type and attached at the end; digital payment
			// removes the one already attached to the transaction.
			DalbeTorTransacao.TransacaoCartao lo_transacao_cartao = this.io_transaction_receive
					.TransacaoCartaoInstanciar();
			// Kept raw so that TransacaoRequisitadaSet can return the boleto literals instead of
			// the mapped type.
			this.is_automation_transaction = ao_automation.transacao[0];
			// Types are matched by stripping accents from the constant and comparing it with the
			// received name as sent, so the application must send names without accents.
			if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR)
					.equals(ao_automation.transacao[0])) {

				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR;
				this.io_transaction_receive.setModalidadePagamento(ao_automation.transacao_modalidade_pagamento);
				this.io_transaction_receive.TransacaoCartaoRemove();
			} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER)
					.equals(ao_automation.transacao[0])) {

				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER;
				if ((ao_automation.transacao_fidelidade_codigo_funcionario != null)
						|| (ao_automation.transacao_fidelidade_cpf_portador != null)) {
					this.io_transaction_receive.TransacaoFidelidadeAdd();
					this.io_transaction_receive.TransacaoFidelidadeGet().is_codigo_funcionario = ao_automation.transacao_fidelidade_codigo_funcionario;
					this.io_transaction_receive.TransacaoFidelidadeGet().is_cpf_portador = ao_automation.transacao_fidelidade_cpf_portador;
				}
				this.io_transaction_receive.is_transacao_vendedor = ao_automation.transacao_vendedor;

				// configuração do split: cada vendedor vem como campos separados por ';'
				if (ao_automation.transacao_vendedor != null && ao_automation.transacao_vendedor.length > 0) {
					// One split object collects every entry. Vendor and sale ids are overwritten
					// each time, so the last entry wins. Sub-vendors are unique by id and items
					// are appended. Example: "V1;P1;S1;100.00;I1;Camisa;60.00;1.00;1.5" and
					// "V1;P1;S1;100.00;I2;Meia;40.00;0.50;1.25" give sub-vendor S1 with items I1
					// and I2.
					TransacaoSplitPagamento transacaoSplit = new TransacaoSplitPagamento();
					for (String transacaoVendedor : this.io_transaction_receive.is_transacao_vendedor) {
						try {

							String[] valoresTransacaoSplit = VeSString
									.Split(transacaoVendedor, ';');
							transacaoSplit.setIdentificadorVendedor(valoresTransacaoSplit[0]);
							transacaoSplit.setIdentificadorVenda(valoresTransacaoSplit[1]);
							TransacaoSplitPagamento.SubVendedorSplitPagamento novoSubvendedor = new TransacaoSplitPagamento.SubVendedorSplitPagamento();
							novoSubvendedor.setIdentificadorSubVendedor(valoresTransacaoSplit[2]);

							if (transacaoSplit.getSubVendedor() == null) {
								transacaoSplit.setSubVendedor(new TransacaoSplitPagamento.SubVendedorSplitPagamento[] { novoSubvendedor });
							} else if (Arrays.stream(transacaoSplit.getSubVendedor())
									.filter(v -> v.getIdentificadorSubVendedor()
											.equals(valoresTransacaoSplit[2]))
									.count() == 0L) {
								transacaoSplit.setSubVendedor((TransacaoSplitPagamento.SubVendedorSplitPagamento[]) VeSUtil.ArrayConcatenate(
										transacaoSplit.getSubVendedor(),
										new TransacaoSplitPagamento.SubVendedorSplitPagamento[] { novoSubvendedor }));
							}

							TransacaoSplitPagamento.SubVendedorSplitPagamento subvendedorAtual = Arrays.stream(transacaoSplit.getSubVendedor())
									.filter(s -> s.getIdentificadorSubVendedor().equals(valoresTransacaoSplit[2]))
									.findFirst().get();

							// Blank amounts become null. Other text must parse as BigDecimal, so
							// "10,00" or an entry with fewer than nine fields is rejected as an
							// invalid <transacao_vendedor>.
							String valorSubvendedor = valoresTransacaoSplit[3];
							subvendedorAtual.setValorSubVendedor(
									valorSubvendedor.trim().isEmpty() ? null : new BigDecimal(valorSubvendedor));

							TransacaoSplitPagamento.SubVendedorSplitPagamento.ItemSubVendedorSplitPagamento itemAtual = new TransacaoSplitPagamento.SubVendedorSplitPagamento.ItemSubVendedorSplitPagamento();
							itemAtual.setIdentificadorItem(valoresTransacaoSplit[4]);
							itemAtual.setDescricaoItem(valoresTransacaoSplit[5]);
							String valorItem = valoresTransacaoSplit[6];
							itemAtual.setValorItem(valorItem.trim().isEmpty() ? null : new BigDecimal(valorItem));
							String valorTaxa = valoresTransacaoSplit[7];
							itemAtual.setValorTaxaItem(valorTaxa.trim().isEmpty() ? null : new BigDecimal(valorTaxa));
							String porcentagemTaxa = valoresTransacaoSplit[8];
							itemAtual.setPorcentagemTaxaItem(porcentagemTaxa.trim().isEmpty() ? null : new BigDecimal(porcentagemTaxa));

							if (subvendedorAtual.getItemSubVendedor() == null) {
								subvendedorAtual.setItemSubVendedor(new TransacaoSplitPagamento.SubVendedorSplitPagamento.ItemSubVendedorSplitPagamento[] { itemAtual });
							} else {
								subvendedorAtual.setItemSubVendedor((TransacaoSplitPagamento.SubVendedorSplitPagamento.ItemSubVendedorSplitPagamento[]) VeSUtil.ArrayConcatenate(
										subvendedorAtual.getItemSubVendedor(),
										new TransacaoSplitPagamento.SubVendedorSplitPagamento.ItemSubVendedorSplitPagamento[] { itemAtual }));
							}

						} catch (Exception ex) {
							throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
									.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<transacao_vendedor>")));
						}
					}

					this.io_transaction_receive.setTransacaoSplitPagamento(transacaoSplit);
				}

			} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SACAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SACAR;
			} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_RECARREGAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_RECARREGAR;
			} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR)
					.equals(ao_automation.transacao[0]) ||
					"Administracao Boleto Cancelar".equals(ao_automation.transacao[0])) {

				// The boleto cancellation literal maps to the same type; its raw name stays in
				// is_automation_transaction.
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CANCELAR)
							.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CANCELAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR)
							.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR;
				// Card consult is always treated as a new request, whatever return the application
				// sent, because RequestCheck branches on this forced value.
				ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			} else if (VeSString
					.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR;
				// Reprint also forces the not-confirmation return, so it is always processed as a
				// new request.
				ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_TELEFONE_RECARREGAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_TELEFONE_RECARREGAR;
				// The recharge is described by one phone part; the operator comes from
				// transacao_administradora and the recharge value from transacao_valor.
				DalbeTorTransacao.TransacaoTelefone lo_transacao_telefone = this.io_transaction_receive
						.TransacaoTelefoneAdd();
				lo_transacao_telefone.is_telefone_ddd = ao_automation.transacao_telefone_ddd;
				lo_transacao_telefone.is_telefone_numero = ao_automation.transacao_telefone_numero;
				lo_transacao_telefone.is_telefone_operadora = ao_automation.transacao_administradora;
				lo_transacao_telefone.in_telefone_valor_recarga = ao_automation.transacao_valor;

				this.io_transaction_receive.TransacaoTelefoneaRelacaoSet(
						new DalbeTorTransacao.TransacaoTelefone[] {
								lo_transacao_telefone });

			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO;
				// Address consult copies address and CPF/CNPJ straight from the request into the
				// transaction.
				this.io_transaction_receive.is_endereco_numero = ao_automation.transacao_endereco_numero;
				this.io_transaction_receive.is_endereco_complemento = ao_automation.transacao_endereco_complemento;
				this.io_transaction_receive.is_endereco_cep = ao_automation.transacao_endereco_cep;
				this.io_transaction_receive.is_endereco_apto = ao_automation.transacao_endereco_apartamento;
				this.io_transaction_receive.is_endereco_bloco = ao_automation.transacao_endereco_bloco;
				this.io_transaction_receive.is_endereco_bairro = ao_automation.transacao_endereco_bairro;
				this.io_transaction_receive.is_cpf = ao_automation.transacao_cnpj_cpf;

			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_CONSULTAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_CONSULTAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_PAGAR)
					.equals(ao_automation.transacao[0])
					|| "Conta Boleto Pagar".equals(ao_automation.transacao[0])) {
				// The boleto pay literal maps to the bill-pay type, with one bill part built from
				// barcode, bank, value and due date.
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_PAGAR;
				DalbeTorTransacao.TransacaoConta lo_transacao_conta = this.io_transaction_receive
						.TransacaoContaAdd();
				lo_transacao_conta.is_codigo_barra = ao_automation.transacao_codigo_barras;
				lo_transacao_conta.is_banco = ao_automation.transacao_banco;
				lo_transacao_conta.in_valor = ao_automation.transacao_valor;
				lo_transacao_conta.id_vencimento_data = ao_automation.transacao_vencimento;
				this.io_transaction_receive.TransacaoContaRelacaoSet(
						new DalbeTorTransacao.TransacaoConta[] {
								lo_transacao_conta });

			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARNE_PAGAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARNE_PAGAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARTAO_CONSULTAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARTAO_CONSULTAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_EXTRATO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_EXTRATO;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CONSULTAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CONSULTAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE_BACKGROUND)
					.equals(ao_automation.transacao[0])) {
				// Pendente em segundo plano: trata como pendente sem exibir janela
				ao_automation.transacao[0] = VeSString
						.AcentoTirar(
								DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE);
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE;
				// Assigned after the mode-based visibility above, so background pending requests
				// stay hidden in every mode.
				DalbeTorClient.VISIBLE = false;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_CARTAO)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_CARTAO;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_CADASTRAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_CADASTRAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ACUMULAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ACUMULAR;
				this.io_transaction_receive
						.TransacaoFidelidadeAdd();
				this.io_transaction_receive
						.TransacaoFidelidadeGet().in_valor_operacao = ao_automation.transacao_valor;
				this.io_transaction_receive
						.TransacaoFidelidadeGet().is_codigo_funcionario = ao_automation.transacao_fidelidade_codigo_funcionario;
				this.io_transaction_receive
						.TransacaoFidelidadeGet().is_cpf_portador = ao_automation.transacao_fidelidade_cpf_portador;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ESTORNAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ESTORNAR;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_RESGATAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_RESGATAR;
				this.io_transaction_receive
						.TransacaoFidelidadeAdd();
				this.io_transaction_receive
						.TransacaoFidelidadeGet().in_valor_operacao = ao_automation.transacao_valor;
				this.io_transaction_receive
						.TransacaoFidelidadeGet().is_codigo_funcionario = ao_automation.transacao_fidelidade_codigo_funcionario;
				this.io_transaction_receive
						.TransacaoFidelidadeGet().is_cpf_portador = ao_automation.transacao_fidelidade_cpf_portador;
			} else if (VeSString.AcentoTirar(
					DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR)
					.equals(ao_automation.transacao[0])) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR;
			} else {
				// An unknown name is rejected with message 19 formatted with that name through the
				// network-specific message lookup.
				throw new RuntimeException(
						this.io_transaction_manager.io_datastore.RedeMensagemEspecificaGet(
								DalbeTorMessageOld.MessageGet(19),
								new Object[] {
										ao_automation.transacao[0] },
								false));
			}

			// An empty card type is ignored; an unknown one is rejected as an invalid
			// <transacao_tipo_cartao>.
			if ((ao_automation.transacao_tipo_cartao != null) && (!ao_automation.transacao_tipo_cartao.isEmpty())) {

				if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_CREDITO)
						.equals(ao_automation.transacao_tipo_cartao)) {
					lo_transacao_cartao.is_tipo = DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_CREDITO;
				} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO)
						.equals(ao_automation.transacao_tipo_cartao)) {
					lo_transacao_cartao.is_tipo = DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO;
				} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_MULTIPLO)
						.equals(ao_automation.transacao_tipo_cartao)) {
					lo_transacao_cartao.is_tipo = DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_MULTIPLO;
				} else if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_VOUCHER)
						.equals(ao_automation.transacao_tipo_cartao)) {
					lo_transacao_cartao.is_tipo = DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_VOUCHER;
				} else {
					throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
							.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA,
									"<transacao_tipo_cartao>")));
				}
			}

			// An empty payment mode is ignored. Parcelado copies installment data, and crediario
			// copies only the installment count. Only the pre-dated comparison strips accents from
			// the received value as well.
			if ((ao_automation.transacao_pagamento != null) && (!ao_automation.transacao_pagamento.isEmpty())) {

				if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_PAGAMENTO_A_VISTA)
						.equals(ao_automation.transacao_pagamento)) {
					this.io_transaction_receive.is_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_A_VISTA;
				} else {
					if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_PAGAMENTO_PRE_DATADO)
							.equals(VeSString.AcentoTirar(ao_automation.transacao_pagamento))) {
						this.io_transaction_receive.is_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_PRE_DATADO;
					} else {
						if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_PAGAMENTO_PARCELADO)
								.equals(ao_automation.transacao_pagamento)) {
							this.io_transaction_receive.is_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_PARCELADO;
							this.io_transaction_receive.is_financiado = ao_automation.transacao_financiado;
							this.io_transaction_receive.in_parcela_valor = ao_automation.transacao_parcela_valor;
							this.io_transaction_receive.in_parcelas = ao_automation.transacao_parcela;
							if (ao_automation.transacao_parcela_vencimento != null) {
								int ln_quantidade_vencimento = ao_automation.transacao_parcela_vencimento.length;
								// The due dates are copied into a new array of the same length.
								this.io_transaction_receive.id_parcela_vencimento = new VBIDatetime[ln_quantidade_vencimento];
								for (int ln_vencimento = 0; ln_vencimento < ln_quantidade_vencimento; ln_vencimento++) {
									this.io_transaction_receive.id_parcela_vencimento[ln_vencimento] = ao_automation.transacao_parcela_vencimento[ln_vencimento];
								}
							}
						} else {
							if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO)
									.equals(ao_automation.transacao_pagamento)) {
								this.io_transaction_receive.is_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO;
								this.io_transaction_receive.in_parcelas = ao_automation.transacao_parcela;
							} else {
								throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
										.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA,
												"<transacao_pagamento>")));
							}
						}
					}
				}
			}
			// cartao_numero wins whenever it is non-null, even if empty; transacao_cartao_numero
			// is used only when it is non-empty. The byte copy is trimmed and the entry mode is
			// marked as typed.
			if (ao_automation.cartao_numero != null) {
				lo_transacao_cartao.is_cartao_numero = ao_automation.cartao_numero;
				lo_transacao_cartao.ih_cartao_numero = ao_automation.cartao_numero.trim().getBytes();
				lo_transacao_cartao.is_entrada = "Digitado";
			} else if ((ao_automation.transacao_cartao_numero != null)
					&& (!ao_automation.transacao_cartao_numero.isEmpty())) {
				lo_transacao_cartao.is_cartao_numero = ao_automation.transacao_cartao_numero;
				lo_transacao_cartao.ih_cartao_numero = ao_automation.transacao_cartao_numero.trim().getBytes();
				lo_transacao_cartao.is_entrada = "Digitado";
			}
			if (ao_automation.cartao_validade != null) {
				// A value containing '/' is parsed with the pattern MM/yy, otherwise MMyy;
				// cartao_validade takes precedence over transacao_cartao_validade.
				lo_transacao_cartao.id_validade = ao_automation.cartao_validade.contains("/")
						? new VBIDatetime(ao_automation.cartao_validade, "MM/yy")
						: new VBIDatetime(ao_automation.cartao_validade, "MMyy");
			} else if ((ao_automation.transacao_cartao_validade != null)
					&& (!ao_automation.transacao_cartao_validade.isEmpty())) {
				lo_transacao_cartao.id_validade = ao_automation.transacao_cartao_validade
						.contains("/")
								? new VBIDatetime(ao_automation.transacao_cartao_validade, "MM/yy")
								: new VBIDatetime(ao_automation.transacao_cartao_validade,
										"MMyy");
			}
			if ((ao_automation.transacao_rede != null) && (!ao_automation.transacao_rede.isEmpty())) {

				this.io_transaction_receive.is_rede = ao_automation.transacao_rede;
			}
			// For the general statement, transacao_vencimento becomes the single date filter,
			// otherwise the transacao_data array is used; other types keep it only as reference
			// date.
			if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL
					.equals(this.io_transaction_receive.is_tipo)) {

				if (ao_automation.transacao_vencimento != null) {
					this.io_transaction_receive.id_transacao_data = new VBIDatetime[] {
							ao_automation.transacao_vencimento };
				} else {
					this.io_transaction_receive.id_transacao_data = ao_automation.transacao_data;
				}
			} else {
				if (ao_automation.transacao_vencimento != null) {
					this.io_transaction_receive.id_transacao_referencia = ao_automation.transacao_vencimento;
				}
			}

			// Remembers which request asked for pending administration so that its later
			// confirmation packet reuses the same sequence.
			if ((ao_automation.transacao != null)
					&& (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE)
							.equals(ao_automation.transacao[0]))) {
				this.in_sequencial_administracao_pendente = ao_automation.sequencial;
			}

			// Cheque types get a cheque part filled from CMC7, value, due date, document, phone
			// and ZIP.
			if (DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_CONSULTAR
					.equalsIgnoreCase(this.io_transaction_receive.is_tipo)
					|| DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_BLOQUEAR
							.equalsIgnoreCase(this.io_transaction_receive.is_tipo)
					|| DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_GARANTIR
							.equalsIgnoreCase(this.io_transaction_receive.is_tipo)) {

				DalbeTorTransacao.TransacaoCheque lo_transacao_cheque = this.io_transaction_receive
						.TransacaoChequeInstanciar();
				lo_transacao_cheque.is_cheque_cmc7 = ao_automation.transacao_cheque_cmc7;
				lo_transacao_cheque.in_cheque_valor = ao_automation.transacao_valor;
				lo_transacao_cheque.id_cheque_vencimento = ao_automation.transacao_cheque_vencimento;
				lo_transacao_cheque.is_cheque_cnpj_cpf = ao_automation.transacao_cnpj_cpf;
				lo_transacao_cheque.is_cheque_telefone_ddd = ao_automation.transacao_telefone_ddd;
				lo_transacao_cheque.is_cheque_telefone = ao_automation.transacao_telefone_numero;
				lo_transacao_cheque.is_cheque_cep = ao_automation.transacao_endereco_cep;
				this.io_transaction_receive.TransacaoChequeAdd(lo_transacao_cheque);
			}

			lo_transacao_cartao.is_administradora = ao_automation.transacao_administradora;
			// The transacao_ security code takes precedence over cartao_codigo_seguranca.
			lo_transacao_cartao.is_cvv2 = (ao_automation.transacao_cartao_codigo_seguranca != null
					? ao_automation.transacao_cartao_codigo_seguranca : ao_automation.cartao_codigo_seguranca);

			// Null is allowed and passed on; otherwise the value must lie between 0 and 60
			// inclusive, so 61 or -1 are rejected.
			if ((ao_automation.transacao_processar != null)
					&& ((ao_automation.transacao_processar.compareTo(0L) < 0)
							|| (ao_automation.transacao_processar.compareTo(60L) > 0))) {
				throw new RuntimeException(
						DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
								.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<transacao_processar>")
								+ ": O valor deve estar entre 0 e 60");
			}
			this.TransactionManagerGet().TransacaoProcessarSet(ao_automation.transacao_processar);

			this.is_transacao_opcao = this.io_transaction_receive.is_transacao_opcao = ao_automation.transacao_opcao;

			this.io_transaction_receive.in_valor_ajuste = ao_automation.transacao_valor_ajuste;
			this.io_transaction_receive.in_valor_saque = ao_automation.transacao_valor_saque;
			this.io_transaction_receive.in_taxa_embarque = ao_automation.transacao_valor_taxa_embarque;
			this.io_transaction_receive.in_taxa_servico = ao_automation.transacao_valor_taxa_servico;
			this.io_transaction_receive.in_nsu_original = ao_automation.transacao_nsu;
			this.io_transaction_receive.is_transacao_informacao = ao_automation.transacao_informacao;
			// The requested value is also kept as the original value before any adjustment made
			// during processing.
			this.io_transaction_receive.in_valor_original = this.io_transaction_receive.in_valor = ao_automation.transacao_valor;
			this.io_transaction_receive.in_valor_maximo = ao_automation.transacao_valor_maximo;
			this.io_transaction_receive.is_administracao_usuario = ao_automation.transacao_administracao_usuario;
			this.io_transaction_receive.is_administracao_senha = ao_automation.transacao_administracao_senha;

			// Remove usuario e senha de administracao do pacote recebido
			ao_automation.transacao_administracao_senha = null;
			ao_automation.transacao_administracao_usuario = null;

			this.io_transaction_receive.is_comprovante_email = ao_automation.transacao_comprovante_email;
			this.io_transaction_receive.is_comprovante_sms = ao_automation.transacao_comprovante_sms;

			// Only the first date of transacao_data is used as the original transaction date.
			this.io_transaction_receive.id_transacao_original = (ao_automation.transacao_data == null ? null
					: ao_automation.transacao_data[0]);

			this.io_transaction_receive.is_transacao_produto = (ao_automation.transacao_produto != null
					&& !ao_automation.transacao_produto[0].isEmpty() ? ao_automation.transacao_produto[0] : null);

			// Produto no formato "produto-rede" define a rede quando ela nao foi informada
			if ((this.io_transaction_receive.is_transacao_produto != null)
					&& ((ao_automation.transacao_rede == null) || (ao_automation.transacao_rede.isEmpty()))) {
				// Example: product "abc-xyz" has two parts, so the network comes from "xyz"
				// through CapitalLetterInitiateSet; "a-b-c" has three parts and leaves the network
				// unset.
				String[] ls_produto_rede = this.io_transaction_receive.is_transacao_produto.split("-");
				if (ls_produto_rede.length == 2) {
					this.io_transaction_receive.is_rede = VeSString.CapitalLetterInitiateSet(ls_produto_rede[1]);
				}
			}

			// The client sequence becomes the key under which a second-leg approval is later kept
			// pending.
			this.io_transaction_receive.in_sequencial_client = ao_automation.sequencial;
			this.io_transaction_receive.is_automacao_nome = this.is_automacao_nome;
			this.io_transaction_receive.is_automacao_nome_pinpad = this.is_automacao_nome_pinpad;
			this.io_transaction_receive.is_automacao_versao = this.is_automacao_versao;

			this.io_transaction_receive.is_automacao_soft_descriptor = ao_automation.automacao_soft_descriptor;
			this.io_transaction_receive.is_automacao_mcc_dinamico = ao_automation.automacao_mcc_dinamico;
			this.io_transaction_receive.is_automacao_pagamento_fracionado = ao_automation.automacao_pagamento_fracionado;

			this.io_transaction_receive.is_autenticacao_xid = ao_automation.autenticacao_xid;
			this.io_transaction_receive.is_autenticacao_ucaf = ao_automation.autenticacao_ucaf;
			this.io_transaction_receive.is_autenticacao_eci = ao_automation.autenticacao_eci;
			this.io_transaction_receive.is_identificador_facilitador_pagamento = ao_automation.identificador_facilitador_pagamento;
			this.io_transaction_receive.is_carteira_digital = ao_automation.carteira_digital;
			this.io_transaction_receive.is_identificador_carteira_digital = ao_automation.identificador_carteira_digital;
			this.io_transaction_receive.is_transacao_subadquirente_mcc = ao_automation.transacao_subadquirente_mcc;
			this.io_transaction_receive.is_transacao_subadquirente_identificacao = ao_automation.transacao_subadquirente_identificacao;
			this.io_transaction_receive.is_transacao_subadquirente_cnpj_cpf = ao_automation.transacao_subadquirente_cnpj_cpf;
			this.io_transaction_receive.is_transacao_subadquirente_nome = ao_automation.transacao_subadquirente_nome;
			this.io_transaction_receive.is_transacao_subadquirente_endereco = ao_automation.transacao_subadquirente_endereco;
			this.io_transaction_receive.is_transacao_subadquirente_cidade = ao_automation.transacao_subadquirente_cidade;
			this.io_transaction_receive.is_transacao_subadquirente_estado = ao_automation.transacao_subadquirente_estado;
			this.io_transaction_receive.is_transacao_subadquirente_pais = ao_automation.transacao_subadquirente_pais;
			this.io_transaction_receive.is_transacao_subadquirente_cep = ao_automation.transacao_subadquirente_cep;
			this.io_transaction_receive.is_transacao_subadquirente_logradouro = ao_automation.transacao_subadquirente_logradouro;

			this.io_transaction_receive
					.setTransacaoSubadquirenteRazaoSocial(ao_automation.transacao_subadquirente_razao_social);
			this.io_transaction_receive
					.setTransacaoSubadquirenteTelefone(ao_automation.transacao_subadquirente_telefone);
			this.io_transaction_receive.setTransacaoSubadquirenteBairro(ao_automation.transacao_subadquirente_bairro);
			this.io_transaction_receive
					.setTransacaoSubadquirenteComplemento(ao_automation.transacao_subadquirente_complemento);
			this.io_transaction_receive
					.setTransacaoSubadquirenteEnderecoNumero(ao_automation.transacao_subadquirente_endereco_numero);
			this.io_transaction_receive.setTransacaoSubadquirenteIdentificacaoFacilitador(
					ao_automation.transacao_subadquirente_identificacao_facilitador);
			this.io_transaction_receive.setTransacaoSubadquirenteUrl(ao_automation.transacao_subadquirente_url);

			this.io_transaction_receive.is_transacao_submerchant_endereco = ao_automation.transacao_submerchant_endereco;
			this.io_transaction_receive.is_transacao_submerchant_cep = ao_automation.transacao_submerchant_cep;
			this.io_transaction_receive.is_transacao_submerchant_cnpj = ao_automation.transacao_submerchant_cnpj;
			this.io_transaction_receive.is_transacao_submerchant_endereco = ao_automation.transacao_submerchant_endereco;
			this.io_transaction_receive.is_transacao_submerchant_estado = ao_automation.transacao_submerchant_estado;
			this.io_transaction_receive.is_transacao_submerchant_identificacao = ao_automation.transacao_submerchant_identificacao;
			this.io_transaction_receive.is_transacao_submerchant_mcc = ao_automation.transacao_submerchant_mcc;

			this.io_transaction_receive.is_automacao_loja_cnpj_cpf = ao_automation.automacao_loja_cnpj_cpf;

			this.io_transaction_receive.TransacaoCartaoSet(lo_transacao_cartao);

			// By now every field is copied; RequestCheck uses the return code to start, confirm or
			// undo.
			this.RequestCheck(ao_automation);

		} catch (Exception ex) {
			// Any failure while building the request is reported as invalid parameters together
			// with the current transaction response.
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INVALID_PARAMETERS);

			if ((this.io_transaction_receive != null) && (this.io_transaction_receive.in_perna != null)
					&& (this.io_transaction_receive.in_perna.compareTo(2L) == 0)) {

				this.TransacaoDesfazer(this.io_transaction_receive.in_sequencial_client, (DalbeTorClientAutomationInteraction.MENSAGEM_ERRO_SERVICO_EXECUTAR
						+ (ex.getMessage() == null ? "" : (": " + ex.getMessage()))), ao_automation);
			}
		}
	}

	private final void RequestCheck(final DalbeTorClientToAutomation ao_automation) {

		String ls_exception_message = null;
		// Looked up by the sequence of this request, which for a confirmation must be the sequence
		// of the approved transaction.
		boolean transacaoPendente = this.io_transaction_pendente
				.get(this.io_transaction_receive.in_sequencial_client) != null;

		if (DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION.compareTo(ao_automation.retorno) == 0) {
			if (transacaoPendente) {
				this.io_transaction_receive.ib_tem_resposta = transacaoPendente;
				// The pending entry is marked as answered with "000", and the reply echoes
				// not-confirmation, the last accepted sequence and the execute service.
				this.io_transaction_receive.is_resposta = "000";
				ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
				ao_automation.sequencial = this.in_sequencial_ultimo;
				ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;

				// The progress window is disabled while the manager processes the confirmation and
				// reinstated right after.
				this.io_transaction_manager.WindowProgressInstanciar(false);
				this.Request();
				this.io_transaction_manager.WindowProgressInstanciar();

				// Removed only after Request returns, so a failure inside Request leaves the
				// transaction pending.
				this.io_transaction_pendente.remove(this.io_transaction_receive.in_sequencial_client);

				// Nao envia o retorno antes da retirada do cartao e do fechamento da janela de processamento
				while (this.io_transaction_manager.io_client.in_mode != 3
						&& ((this.io_transaction_manager.io_client.PinpadGet() != null
								&& this.io_transaction_manager.io_client.PinpadGet().CartaoRemoverVerificar())
								|| (this.io_transaction_manager.io_wn_processar != null
										&& this.io_transaction_manager.io_wn_processar.isFocusable()))) {
					synchronized (this) {
						try {
							// Nothing here notifies this monitor, so the wait works as a 500 ms
							// pause between checks of card removal and window focus; mode 3 skips
							// the loop.
							this.wait(500L);
						} catch (InterruptedException ex) {
							DalbeTorClientAutomationInteraction.LOGGER.error("Thread interrompida:", ex);
						}
					}
				}

				ao_automation.mensagem = new String[] { "Transação Confirmada" };
				this.Send(ao_automation, null, false, null);

			} else {

				boolean transacaoStatus = false;
				// Not in memory: a pending record in the client log is confirmed automatically
				// using its NSU. The reply says confirmed only if that resolution reports success.
				try {
					// Procura a transacao pendente no arquivo de log pelo sequencial recebido
					VSPagueClientLog.Transacao transacaoLog = this.io_transaction_manager.io_client.LogGet()
							.findBySequencialClientPending(io_transaction_receive.in_sequencial_client.longValue());
					if (transacaoLog != null) {
						io_transaction_receive.in_nsu_original = new VeSInteger(transacaoLog.getNsu());
						transacaoStatus = this.TransactionManagerGet()
								.pendenteAutomaticoResolver("Confirmar", io_transaction_receive);
					}
				} catch (Exception e) {
					LOGGER.error("erro durante a resolução de pendencia", e);
				}

				if (!transacaoStatus) {
					LOGGER.info("transacao com sequencial {} nao encontrada para resolucao de retorno {}", io_transaction_receive.in_sequencial_client, ao_automation.retorno);
					ls_exception_message = "Sequencial enviado não é de uma transação pendente.";
					ao_automation.mensagem = new String[] { ls_exception_message };
					this.Send(ao_automation, null, false, null);
				} else {
					ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
					ao_automation.mensagem = new String[] { "Transação Confirmada" };
					this.Send(ao_automation, null, false, null);
				}

			}
		} else if (DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION.compareTo(ao_automation.retorno) == 0) {

			// A new request. Pending administration remembers its sequence, ForRequestWait runs
			// before the request, and the transaction starts without a response.
			if (VeSString.AcentoTirar(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE)
					.equals(ao_automation.transacao[0])) {
				this.in_sequencial_administracao_pendente = this.io_transaction_receive.in_sequencial_client;
			}
			this.io_transaction_manager.ForRequestWait();
			this.io_transaction_receive.ib_tem_resposta = false;
			this.Request();

		} else if ((DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED.compareTo(ao_automation.retorno) == 0)
				|| (DalbeTorClientUtil.RETURN_CODE_ERROR_OPERATOR_CANCEL.compareTo(ao_automation.retorno) == 0)) {

			// Procura a transacao pendente no arquivo de log pelo sequencial recebido
			VSPagueClientLog.Transacao transacaoLog = this.io_transaction_manager.io_client.LogGet()
					.findBySequencialClientPending(io_transaction_receive.in_sequencial_client.longValue());
			// Pendency for an undo is decided by the client log; TransacaoDesfazer then prefers
			// the in-memory entry when one exists.
			transacaoPendente = transacaoLog != null;

			if (transacaoPendente) {
				this.io_transaction_receive.ib_tem_resposta = false;

				this.TransacaoDesfazer(this.io_transaction_receive.in_sequencial_client, "Transação Desfeita",
						ao_automation);
			} else {
				LOGGER.info("transacao com sequencial {} nao encontrada para resolucao de retorno {}",
						io_transaction_receive.in_sequencial_client, ao_automation.retorno);
				ls_exception_message = "Sequencial enviado não é de uma transação pendente.";
				ao_automation.mensagem = new String[] { ls_exception_message };
				this.Send(ao_automation, null, false, null);
			}
		}
		else {

			// Only codes present in the error table are answered; any other return produces no
			// reply.
			ls_exception_message = this.io_smp_return_message_error.get(ao_automation.retorno);
			if (ls_exception_message != null) {
				this.ParametrosInvalidosRetornar(new RuntimeException(ls_exception_message),
						ao_automation.retorno);
			}
		}
	}

	private final void TransacaoDesfazer(VeSInteger an_sequencial_pendente, String as_mensagem,
			DalbeTorClientToAutomation ao_automation) {

		if (this.io_transaction_pendente.containsKey(an_sequencial_pendente)) {
			this.io_transaction_pendente.remove(an_sequencial_pendente);
			this.io_transaction_receive.is_resposta = "078";
			ao_automation.mensagem = new String[] { as_mensagem };

			ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			this.Request();
			this.Send(ao_automation, null, false, null);
		} else {
			boolean transacaoStatus = false;
			try {
				// Procura a transacao pendente no arquivo de log pelo sequencial recebido
				VSPagueClientLog.Transacao transacaoLog = this.io_transaction_manager.io_client.LogGet()
						.findBySequencialClientPending(io_transaction_receive.in_sequencial_client.longValue());
				if (transacaoLog != null) {
					io_transaction_receive.in_nsu_original = new VeSInteger(transacaoLog.getNsu());
					transacaoStatus = this.TransactionManagerGet().pendenteAutomaticoResolver("Desfazer", io_transaction_receive);
				}
			} catch (Exception e) {
				LOGGER.error("erro durante a resolução de pendencia", e);
			}
			// Answered like a confirmation settled from the client log
			ao_automation.mensagem = new String[] { transacaoStatus ? as_mensagem
					: "Sequencial enviado não é de uma transação pendente." };
			if (transacaoStatus) {
				ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			}
			this.Send(ao_automation, null, false, null);
		}
	}

	protected void ServicoFinalizar(DalbeTorClientToAutomation ao_automation) throws Exception {
		// Marks the current transaction with the deactivate type and starts closing the PIN-pad.
		// The reply is sent in finally, so it goes out even if PinpadClose throws.
		try {

			if (this.io_transaction_receive != null) {
				this.io_transaction_receive.is_tipo = DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CLIENT_DESATIVAR;
			}
			ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_FINALIZAR;
			ao_automation.sequencial = this.in_sequencial_ultimo;

			this.PinpadClose();

		} finally {
			this.Send(ao_automation, null, false, null);
		}
	}

	private final void ServicoColetar(final DalbeTorClientToAutomation ao_automation) {

		try {

			// Numero aleatorio usado como PAN na protecao do dado coletado pelo PIN-Pad
			String ls_card_aleatory = Arrays.toString(VeSUtil.Random(0, 20)).replaceAll("[^0-9]", "").substring(0, 16);

			// Tags are checked before the PIN-pad is touched, so a bad request never opens the
			// device.
			if ((ao_automation.retorno == null)
					|| (ao_automation.retorno.compareTo(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION) != 0)) {
				throw new RuntimeException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA.replace(
								DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<retorno>")));
			}
			if ((ao_automation.mensagem == null) || (ao_automation.mensagem.length <= 0)) {
				throw new RuntimeException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA.replace(
								DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<mensagem>")));
			}
			// Communication is started first; a device that exists but is closed is opened here.
			this.io_transaction_manager.PinpadComunicacaoIniciar();
			if (this.io_transaction_manager.io_client.PinpadGet() == null) {
				throw new RuntimeException("PIN-Pad precisa estar conectado para o uso deste servico");
			} else if (!this.io_transaction_manager.io_client.PinpadGet().Connected()) {
				this.io_transaction_manager.io_client.PinpadGet().PP_Open();
			}

			if ((ao_automation.mensagem == null) || (ao_automation.mensagem.length <= 0)) {

				throw new RuntimeException("Mensagem invalida ou inexistente");

			}

			DalbeTorPinpad pinpad = this.io_transaction_manager.io_client.PinpadGet();

			try {
				byte[] lh_buffer = null;
				// Especificacao acima da versao 1: mensagem no formato "texto;min;max;timeout"
				if (pinpad.is_pinpad_especificacao_versao.charAt(0) > '1') {
					// Example: "Digite o codigo;4;8;30" gives minimum 4, maximum 8 and a 30 s
					// timeout. Missing or empty parts keep 0, 0 and 60, and a non-numeric part
					// fails in Integer.valueOf.
					int minDigitos = 0;
					int maxDigitos = 0;
					int timeout = 60;
					String[] mensagem = ao_automation.mensagem[0].split(";");
					if (mensagem.length > 1 && !mensagem[1].isEmpty()) {
						minDigitos = Integer.valueOf(mensagem[1]);
					} if (mensagem.length > 2 && !mensagem[2].isEmpty()) {
						maxDigitos = Integer.valueOf(mensagem[2]);
					} if (mensagem.length > 3 && !mensagem[3].isEmpty()) {
						timeout = Integer.valueOf(mensagem[3]);
					}

					String dadoColetado = pinpad.servicoColetar(mensagem[0], minDigitos, maxDigitos, timeout);
					// A null result from the PIN-pad is replied as an empty string.
					ao_automation.transacao_informacao =  dadoColetado != null ? dadoColetado : "";
				}else{
					// The same digits in ls_card_aleatory are passed to the PIN-pad and to the
					// decoder, so they must stay unchanged between the two calls.
					lh_buffer = pinpad.ServicoColetar(ao_automation.mensagem[0], ls_card_aleatory,
							this.io_transaction_manager.io_client.getWorkingkeyCrypt());
					ao_automation.transacao_informacao = this.ServicoColetarDesmontar(lh_buffer,
							ls_card_aleatory);
				}

			} catch (VBISecurityException | IllegalArgumentException ex) {
				// Security and argument failures are hidden behind one generic message; the
				// details go only to the log.
				DalbeTorClientAutomationInteraction.LOGGER
						.error("Nao foi possivel retornar a informacao do PIN-Pad:", ex);
				throw new RuntimeException("Não foi possível retornar a informacao do PIN-Pad");
			}

			try {
				// The PIN-pad returns to its idle text and is closed only when there is neither a
				// main connection nor a transaction, so a collect that runs during a transaction
				// leaves the device open.
				if ((this.io_transaction_manager.io_client.ConnectionMainGet() == null) &&
						(this.io_transaction_manager.TransactionGet() == null)
						&& (pinpad != null)) {
					pinpad.PP_Display(pinpad.IdleMessageGet());
					pinpad.PP_Close();
				}
			} catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoException e) {
				LOGGER.warn(e.getMessage());
			}

			// The reply carries the last service sequence, the collect service and the
			// not-confirmation return.
			ao_automation.sequencial = this.in_sequencial_ultimo;

			ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_COLETAR;
			ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
			this.Send(ao_automation, null, false, null);
		} catch (Throwable ex) {
			// Any failure, including a closed or missing PIN-pad, becomes an INDEFINED error
			// reply.
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);
		}
	}

	// Decifra (3DES ECB) o dado coletado e aplica XOR com o PAN formado pelos 12 digitos a direita do numero aleatorio
	private final String ServicoColetarDesmontar(final byte[] ah_buffer, String as_card_number)
			throws VBISecurityException, IllegalArgumentException {

		// Example: "1234567890123456" loses its last character, giving "123456789012345"; its last
		// 12 are "456789012345"; zero-padding on the left gives "0000456789012345", which is 8
		// bytes for the XOR below.
		as_card_number = as_card_number.substring(0, as_card_number.length() - 1);
		int ln_1 = as_card_number.length();
		if (ln_1 > 12) {
			as_card_number = as_card_number.substring(ln_1 - 12);
		}
		byte[] lh_card_number = VeSUtil.HexaToByte(("0000" + "0000" + "0000"
				+ "0000" + as_card_number).substring(as_card_number.length()));

		// Decrypted with the working key; each byte is then XORed with the byte at the same index
		// of the 8-byte block.
		byte[] lh_buffer = VBISecurity.TripleDESDecrypt(
				this.io_transaction_manager.io_client.getWorkingKey(),
				ah_buffer,
				VBISecurity.CIPHER_MODE.ECB,
				VBISecurity.PADDING.NoPadding);
		for (ln_1 = lh_buffer.length - 1; ln_1 >= 0; ln_1--) {
			lh_buffer[ln_1] ^= lh_card_number[ln_1];
		}

		// O primeiro byte traz o tamanho do dado em hexadecimal
		String ls_return = VeSUtil.ByteToHexa(lh_buffer);
		// Example: hex "06A1B2C3FF..." has a first byte 06, so the result is the 6 hex digits
		// after it, "A1B2C3".
		ls_return = ls_return.substring(2, Integer.parseInt(ls_return.substring(0, 2),
				16) + 2);

		return ls_return;
	}

	private final void ServicoPerguntar(final DalbeTorClientToAutomation ao_automation) {

		try {

			this.io_transaction_manager.PinpadComunicacaoIniciar();
			if (this.io_transaction_manager.io_client.PinpadGet() == null) {

				throw new Throwable("PIN-Pad precisa estar conectado para o uso deste servico");

			} else if ((ao_automation.mensagem != null) && (ao_automation.mensagem.length == 1)
					&& (ao_automation.mensagem[0].split("\\+").length == 2)
					&& (ao_automation.mensagem[0].split("\\+")[1].trim().length() > 0)) {
				Object lo_selection = this.io_transaction_manager.io_client.PinpadGet()
						.ServicoPerguntar(ao_automation.mensagem[0]);
				ao_automation.retorno = (lo_selection != null ? DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION
						: DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);

				if (lo_selection != null) {
					ao_automation.transacao_informacao = lo_selection.toString();
				}

				ao_automation.sequencial = this.in_sequencial_ultimo;

				ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_PERGUNTAR;
				this.Send(ao_automation, null, false, null);

			} else {

				throw new Throwable("Pergunta invalida ou inexistente");
			}
		} catch (Throwable ex) {
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);
		}
	}

	private final void ServicoMostrar(DalbeTorClientToAutomation ao_automation) {

		try {

			if ((ao_automation.retorno == null) || (ao_automation.retorno.compareTo(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION) != 0)) {
				throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
						.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<retorno>")));

			} else if ((ao_automation.mensagem == null) || (ao_automation.mensagem.length <= 0)) {

				throw new RuntimeException((DalbeTorClientAutomationInteraction.MENSAGEM_TAG_INVALIDA
						.replace(DalbeTorClientAutomationInteraction.TAG_INVALIDA, "<mensagem>")));

			} else {

				// Copia do pacote para restaurar o servico caso ele seja limpo durante a espera
				DalbeTorClientToAutomation lo_guarda_servico = new DalbeTorClientToAutomation(
						ao_automation.toString());
				// Four fixed messages are shown only after the card has been removed
				this.ib_prende_mostragem = "PDTA".equals(ao_automation.mensagem[0])
						|| "PDTC".equals(ao_automation.mensagem[0])
						|| "TRAC".equals(ao_automation.mensagem[0])
						|| "WAIT".equals(ao_automation.mensagem[0]);

				// Communication is started only when no PIN-pad object exists yet; a closed device
				// is not reopened here.
				if (this.io_transaction_manager.io_client.PinpadGet() == null) {
					this.io_transaction_manager.PinpadComunicacaoIniciar();
				}
				if (this.io_transaction_manager.io_client.PinpadGet() == null) {
					throw new RuntimeException("PIN-Pad precisa estar conectado para o uso deste servico");
				}

				try {
					// Mensagens presas aguardam a retirada do cartao antes de serem exibidas
					if (this.ib_prende_mostragem) {
						// Polls every 3 s while a card is still inserted and a processing window
						// exists.
						while (this.io_transaction_manager.io_client.PinpadGet().CartaoRemoverVerificar() && this.io_transaction_manager.io_wn_processar != null) {
							Thread.sleep(3000L);
						}

						// If the service tag was cleared during the wait, the saved copy is used
						// instead.
						ao_automation = (ao_automation.servico == null ? lo_guarda_servico : ao_automation);
					}

					this.io_transaction_manager.io_client.PinpadGet().ServicoMostrar(ao_automation.mensagem[0]);
					ao_automation.servico = DalbeTorClientUtil.SERVICO_CLIENT_MOSTRAR;
					ao_automation.sequencial = this.in_sequencial_ultimo;
					ao_automation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
					this.Send(ao_automation, null, false, null);

				} catch (Exception ex) {
					// Any PIN-pad failure is rewrapped so that the outer catch reports its message
					// as an INDEFINED error.
					throw new RuntimeException(VeSException.MessageGet(ex));
				}
			}
		} catch (Throwable ex) {
			this.ParametrosInvalidosRetornar(ex, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED);
		}
	}

	protected boolean SequencialMenorVerificar(final DalbeTorClientToAutomation ao_automation) {
		// Only requests with return 1 can be stale. Example: last accepted 5; a request with
		// sequence 5 or 3 and return 1 is stale, sequence 6 is not, and any sequence with return 0
		// is never flagged.
		if ((ao_automation.retorno.compareTo(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION) == 0)
				&& (this.in_sequencial_ultimo != null) &&
				(ao_automation.sequencial != null) &&
				(ao_automation.sequencial.compareTo(this.in_sequencial_ultimo) <= 0)) {
			return true;
		}

		return false;
	}

	protected boolean pendenteMemoriaVerificar(final DalbeTorClientToAutomation ao_automation) {
		// Side effect: io_transaction_receive is replaced by the pending entry for this sequence,
		// or null when there is none.
		this.io_transaction_receive = this.io_transaction_pendente.get(ao_automation.sequencial);
		if (this.io_transaction_receive != null) {
			return true;
		}
		return false;
	}

	protected boolean pendenciaArquivoverificar(final DalbeTorClientToAutomation ao_automation) {
		// Searches the client log for a pending record with this sequence; the sequence must
		// already be validated as non-null, which TagsObrigatoriasValidar guarantees.
		if (this.io_transaction_manager.io_client.LogGet()
				.findBySequencialClientPending(ao_automation.sequencial.longValue()) != null) {
			return true;
		}
		return false;
	}

	public final DalbeTorClientToAutomation TransacaoRespostaVerificar(final DalbeTorTransacao ao_transaction) {

		DalbeTorClientToAutomation dalbeTorClientToAutomation = new DalbeTorClientToAutomation();

		dalbeTorClientToAutomation.transacao = new String[] { ao_transaction.is_tipo };

		if (ao_transaction.is_resposta != null) {
			// "078" is answered as an operator cancel with the client sequence.
			if (ao_transaction.is_resposta.equals("078")) {

				dalbeTorClientToAutomation.mensagem = new String[] { "Transacao cancelada pelo operador." };
				dalbeTorClientToAutomation.sequencial = ao_transaction.in_sequencial_client;
				dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_OPERATOR_CANCEL;
				dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
			} else if (ao_transaction.is_resposta.equals("Q1")) {
				dalbeTorClientToAutomation.sequencial = ao_transaction.in_sequencial_client;
				dalbeTorClientToAutomation.mensagem = new String[] { "Falha na autenticação do cartão com chip" };
				dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
				dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;

			} else if (ao_transaction.is_resposta
					.equals(DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION.toString())) {
				// For a not-confirmation code, only the pending-administration type gets a
				// message; other types go out with just their type and transacao_resposta.
				if (dalbeTorClientToAutomation.transacao[0]
						.equals(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE)) {
					dalbeTorClientToAutomation.mensagem = new String[] { "Nao ha transacoes pendentes para este terminal." };
					dalbeTorClientToAutomation.sequencial = ao_transaction.in_sequencial_client;
					dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
					dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
				}
			} else if (ao_transaction.is_resposta.equals(DalbeTorClientUtil.RETURN_CODE_ERROR_CLIENT_TO_SERVER.toString())) {

				dalbeTorClientToAutomation.mensagem = new String[] { "Problema na comunicacao Client x Server" };
				dalbeTorClientToAutomation.sequencial = ao_transaction.in_sequencial_client;
				dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_CLIENT_TO_SERVER;
				dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;

				// When no window is visible, the processing window is disposed here because
				// nothing else on screen will close it.
				if (!DalbeTorClient.VISIBLE && this.io_transaction_manager.io_wn_processar != null) {
					this.io_transaction_manager.io_wn_processar.dispose();
				}
			} else if (!DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta)
					&& this.io_transaction_manager.io_client.in_mode != 2) {

				// "TO" and "EX" both map to the timeout return; other failures get INDEFINED; the
				// message is the exception's text or the generic one.
				if ("TO".equals(ao_transaction.is_resposta)) {
					dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
					if (ao_transaction.io_problem != null) {
						dalbeTorClientToAutomation.mensagem = new String[] { VeSException.MessageGet(ao_transaction.io_problem) };
					} else {
						dalbeTorClientToAutomation.mensagem = new String[] { this.MENSAGEM_ERRO_GENERICO };
					}
					dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_TIMEOUT;
				} else if ("EX".equals(ao_transaction.is_resposta)) {
					dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
					if (ao_transaction.io_problem != null) {
						dalbeTorClientToAutomation.mensagem = new String[] { VeSException.MessageGet(ao_transaction.io_problem) };
					} else {
						dalbeTorClientToAutomation.mensagem = new String[] { this.MENSAGEM_ERRO_GENERICO };
					}
					dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_TIMEOUT;
				} else {
					dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
					if (ao_transaction != null && ao_transaction.io_problem != null) {
						dalbeTorClientToAutomation.mensagem = new String[] { VeSException.MessageGet(ao_transaction.io_problem) };
					} else {
						dalbeTorClientToAutomation.mensagem = new String[] { this.MENSAGEM_ERRO_GENERICO };
					}
					dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
				}
			} else {

				// Transacao aprovada em duas pernas fica pendente de confirmacao
				if ((ao_transaction.in_perna != null) && (ao_transaction.in_perna.compareTo(2L) == 0)
						&& (DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta))) {

					// Approved second legs are stored as clones so that changes made to the live
					// transaction afterwards do not affect the confirmation.
					this.io_transaction_pendente.put(ao_transaction.in_sequencial_client, ao_transaction.clone());
				}

				dalbeTorClientToAutomation.transacao = (ao_transaction.is_tipo != null ? new String[] { ao_transaction.is_tipo } : null);
				dalbeTorClientToAutomation.transacao_nsu = ao_transaction.in_nsu;
				dalbeTorClientToAutomation.transacao_nsu_rede = ao_transaction.in_nsu_rede;

				dalbeTorClientToAutomation.estabelecimento_codigo = ao_transaction.is_identificacao;
				dalbeTorClientToAutomation.estabelecimento = ao_transaction.is_estabelecimento;
				dalbeTorClientToAutomation.loja = ao_transaction.is_loja;
				dalbeTorClientToAutomation.terminal = ao_transaction.is_terminal;

				dalbeTorClientToAutomation.transacao_pagamento = ao_transaction.is_pagamento;
				dalbeTorClientToAutomation.transacao_parcela = ao_transaction.in_parcelas;
				dalbeTorClientToAutomation.transacao_financiado = ao_transaction.is_financiado;

				dalbeTorClientToAutomation.transacao_produto = (ao_transaction.is_transacao_produto != null ? new String[] { ao_transaction.is_transacao_produto } : null);
				dalbeTorClientToAutomation.transacao_modalidade_pagamento = ao_transaction.getModalidadePagamento();
				if (ao_transaction.in_parcela_valor != null) {

					dalbeTorClientToAutomation.transacao_parcela_valor = new VeSDecimal[ao_transaction.in_parcela_valor.length];
					for (int ln_1 = 0; ln_1 < dalbeTorClientToAutomation.transacao_parcela_valor.length; ln_1++) {
						dalbeTorClientToAutomation.transacao_parcela_valor[ln_1] = ao_transaction.in_parcela_valor[ln_1];
					}
				}
				dalbeTorClientToAutomation.transacao_data = new VBIDatetime[] { ao_transaction.id_server_recebido_data_hora };

				if (ao_transaction.id_parcela_vencimento != null) {

					dalbeTorClientToAutomation.transacao_parcela_vencimento = new VBIDatetime[ao_transaction.id_parcela_vencimento.length];
					for (int ln_1 = 0; ln_1 < dalbeTorClientToAutomation.transacao_parcela_vencimento.length; ln_1++) {
						dalbeTorClientToAutomation.transacao_parcela_vencimento[ln_1] = ao_transaction.id_parcela_vencimento[ln_1];
					}
				}
				dalbeTorClientToAutomation.transacao_vencimento = ao_transaction.id_transacao_referencia;

				dalbeTorClientToAutomation.transacao_rede = (ao_transaction.is_rede != null && ao_transaction.is_rede.equalsIgnoreCase("RedecardL0104")) ? "Redecard"
						: ao_transaction.is_rede;
				dalbeTorClientToAutomation.transacao_rede_cnpj = ao_transaction.is_rede_cnpj;

				dalbeTorClientToAutomation.transacao_autorizacao = ao_transaction.is_autorizacao;
				dalbeTorClientToAutomation.transacao_payment_id = ao_transaction.getPaymentId();
				// Example: value -1 with a recharge value of 20 reports 20; if neither is
				// non-negative, the transaction value is reported as it is.
				dalbeTorClientToAutomation.transacao_valor = (ao_transaction.in_valor != null && ao_transaction.in_valor.compareTo(0L) >= 0 ? ao_transaction.in_valor
						: ((ao_transaction.TransacaoTelefoneGet() != null && ao_transaction.TransacaoTelefoneGet().in_telefone_valor_recarga != null && ao_transaction.TransacaoTelefoneGet().in_telefone_valor_recarga.compareTo(0L) >= 0)
								? ao_transaction.TransacaoTelefoneGet().in_telefone_valor_recarga
								: ao_transaction.in_valor));

				// The fresh packet's adjustment field is still null at this point, so the result
				// is the transaction's adjustment when non-null and non-zero, and null otherwise.
				dalbeTorClientToAutomation.transacao_valor_ajuste = (dalbeTorClientToAutomation.transacao_valor_ajuste != null
						&& ao_transaction.in_valor_ajuste != null ?

								((dalbeTorClientToAutomation.transacao_valor_ajuste.compareTo(ao_transaction.in_valor_ajuste) == 0)
										? null
										: ao_transaction.in_valor_ajuste)
								: (ao_transaction.in_valor_ajuste != null &&
										ao_transaction.in_valor_ajuste
												.compareTo(VeSDecimal.ZERO) != 0
																? ao_transaction.in_valor_ajuste
																: null));
				dalbeTorClientToAutomation.transacao_valor_maximo = ao_transaction.in_valor_maximo;
				// Both code tags carry the server sequence of the transaction.
				dalbeTorClientToAutomation.transacao_codigo_vspague = dalbeTorClientToAutomation.transacao_codigo_dalbetor = ao_transaction.in_sequencial;

				dalbeTorClientToAutomation.sequencial = ao_transaction.in_sequencial_client;
				dalbeTorClientToAutomation.transacao_valor_saque = ao_transaction.in_valor_saque;
				dalbeTorClientToAutomation.transacao_valor_taxa_embarque = ao_transaction.in_taxa_embarque;
				dalbeTorClientToAutomation.transacao_valor_taxa_servico = ao_transaction.in_taxa_servico;

				if (ao_transaction.TransacaoCartaoGet() != null) {

					// The card number is rebuilt from its bytes when the text is missing. Below,
					// 16 digits keep the first 6 and last 4 with 6 stars between, 10 digits get no
					// stars, and shorter numbers give null.
					ao_transaction.TransacaoCartaoGet().is_cartao_numero = ao_transaction.TransacaoCartaoGet().is_cartao_numero != null
							? ao_transaction.TransacaoCartaoGet().is_cartao_numero
							: (ao_transaction.TransacaoCartaoGet().ih_cartao_numero != null
									? new String(ao_transaction.TransacaoCartaoGet().ih_cartao_numero)
									: ao_transaction.TransacaoCartaoGet().is_cartao_numero);

					// Cartao mascarado: 6 primeiros e 4 ultimos digitos visiveis
					dalbeTorClientToAutomation.transacao_cartao_numero = ao_transaction.TransacaoCartaoGet().is_cartao_numero != null
							&& ao_transaction.TransacaoCartaoGet().is_cartao_numero.length() >= 10
									? (ao_transaction.TransacaoCartaoGet().is_cartao_numero.substring(0, 6) +
											VeSString.Align("", ao_transaction.TransacaoCartaoGet().is_cartao_numero.length() - 10, 3, "*") +
											ao_transaction.TransacaoCartaoGet().is_cartao_numero
													.substring(ao_transaction.TransacaoCartaoGet().is_cartao_numero.length()
															- 4))
									: null;

					dalbeTorClientToAutomation.transacao_administradora = ao_transaction.TransacaoCartaoGet().is_administradora;
					dalbeTorClientToAutomation.codigo_bandeira = ao_transaction.TransacaoCartaoGet().codigoBandeira;
					if (ao_transaction.TransacaoCartaoGet().is_tipo != null) {
						dalbeTorClientToAutomation.transacao_tipo_cartao = VeSString
								.AcentoTirar(ao_transaction.TransacaoCartaoGet().is_tipo);
					}

				} else if (ao_transaction.TransacaoTelefoneGet() != null) {

					dalbeTorClientToAutomation.transacao_administradora = ao_transaction.TransacaoTelefoneGet().is_telefone_operadora;
					dalbeTorClientToAutomation.transacao_telefone_ddd = ao_transaction.TransacaoTelefoneGet().is_telefone_ddd;
					dalbeTorClientToAutomation.transacao_telefone_numero = ao_transaction.TransacaoTelefoneGet().is_telefone_numero;

				}

				// A bill overrides the bank, falling back to the network, and the due date, and
				// always reports the transaction value.
				if (ao_transaction.TransacaoContaUltimoGet() != null) {
					dalbeTorClientToAutomation.transacao_codigo_barras = ao_transaction.TransacaoContaUltimoGet().is_codigo_barra;

					dalbeTorClientToAutomation.transacao_banco = ao_transaction.TransacaoContaUltimoGet().is_banco != null
							? ao_transaction.TransacaoContaUltimoGet().is_banco
							: ao_transaction.is_rede;

					dalbeTorClientToAutomation.transacao_valor = ao_transaction.in_valor;
					dalbeTorClientToAutomation.transacao_vencimento = ao_transaction.TransacaoContaUltimoGet().id_vencimento_data;

				}

				if (ao_transaction.getTransacaoSplitPagamento() != null) {
					dalbeTorClientToAutomation.transacao_vendedor_identificador_pagamento = ao_transaction.getTransacaoSplitPagamento().getIdentificadorPagamento();
					dalbeTorClientToAutomation.transacao_vendedor_identificador_transacao = ao_transaction.getTransacaoSplitPagamento().getIdentificadorTransacao();
				}

				// Receipt text may be cleaned before it is copied into the three receipt tags.
				this.TransacaoCieloComprovanteFormatar(ao_transaction);
				dalbeTorClientToAutomation.transacao_comprovante_1via = ao_transaction.is_comprovante_primeira_via;
				dalbeTorClientToAutomation.transacao_comprovante_2via = ao_transaction.is_comprovante_segunda_via;
				dalbeTorClientToAutomation.transacao_comprovante_resumido = ao_transaction.is_comprovante_resumido;
				// A response outside the OK group gives INDEFINED. Reprint, activation and general
				// statement need no confirmation; every other approval asks the application to
				// confirm.
				dalbeTorClientToAutomation.retorno = !DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta)
						? DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED
						: (this.TipoTransacaoNaoPrecisaConfirmacaoGet(ao_transaction)
								? DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION
								: DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
				dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
				// The display response wins over the exception text. When neither exists, only an
				// alert is logged and the packet has no message.
				if (ao_transaction.is_resposta_video != null && !ao_transaction.is_resposta_video.isEmpty()) {
					dalbeTorClientToAutomation.mensagem = new String[] { ao_transaction.is_resposta_video };
				} else if (ao_transaction.io_problem != null) {
					dalbeTorClientToAutomation.mensagem = new String[] { ao_transaction.is_resposta + " - "
							+ VeSException.MessageGet(ao_transaction.io_problem) };
				} else {
					DalbeTorClientAutomationInteraction.LOGGER.error("Alerta: Transação (" + ao_transaction.is_tipo
							+ ") com codigo de resposta " + ao_transaction.is_resposta
							+ " sem informações a serem apresentadas.");
				}
			}

		} else if (ao_transaction.io_problem != null) {

			// Without a response code, the client sequence is used when present.
			dalbeTorClientToAutomation.sequencial = (ao_transaction.in_sequencial_client != null ? ao_transaction.in_sequencial_client
					: dalbeTorClientToAutomation.sequencial);

			if (this.io_transaction_manager.io_client.in_mode == 2) {

				dalbeTorClientToAutomation.mensagem = (ao_transaction.is_resposta_video != null && !ao_transaction.is_resposta_video.isEmpty()
						? new String[] { ao_transaction.is_resposta_video }
						: (ao_transaction.io_problem.getMessage() != null
								? new String[] { ao_transaction.io_problem.getMessage().replace("\n", " ") }
								: (ao_transaction.io_problem.getCause() != null
										? new String[] { "" + ao_transaction.io_problem.getCause() }
										: new String[] { "" + ao_transaction.io_problem })));

				// In mode 2 the return becomes operator cancel when the message contains the
				// network text for message 79, and client-server failure otherwise.
				dalbeTorClientToAutomation.retorno = dalbeTorClientToAutomation.mensagem != null
						&& dalbeTorClientToAutomation.mensagem.length > 0
						&& dalbeTorClientToAutomation.mensagem[0].contains(this.io_transaction_manager
								.io_datastore.RedeMensagemEspecificaGet(DalbeTorMessageOld.MessageGet(79), true))
										? DalbeTorClientUtil.RETURN_CODE_ERROR_OPERATOR_CANCEL
										: DalbeTorClientUtil.RETURN_CODE_ERROR_CLIENT_TO_SERVER;

			} else {
				dalbeTorClientToAutomation.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
				dalbeTorClientToAutomation.mensagem = new String[] {
						(ao_transaction.is_resposta_video != null && !ao_transaction.is_resposta_video.isEmpty()
								? ao_transaction.is_resposta_video
								: (ao_transaction.io_problem.getMessage() != null
										? VeSException.MessageGet(ao_transaction.io_problem)
										: "ERRO TRANS. TENTE NOVAMENTE")) };
			}
		}

		// Example: an OK-group response gives "0", "051" is passed through as it is, and a null
		// response gives "78".
		dalbeTorClientToAutomation.transacao_resposta = (DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta)
				? "0"
				: (ao_transaction.is_resposta != null
						? ao_transaction.is_resposta
						: "78"));

		return dalbeTorClientToAutomation;
	}

	private final void TransacaoCieloComprovanteFormatar(final DalbeTorTransacao ao_transacao) {
		// Only for the network constant TRANSACAO_REDE_CIELO and when COMPROVANTE_NULO is true are
		// the two via labels removed from both receipts.
		if (DalbeTorClientUtil.TRANSACAO_REDE_CIELO.equals(ao_transacao.is_rede) && DalbeTorClient.COMPROVANTE_NULO != null
				&& DalbeTorClient.COMPROVANTE_NULO) {
			if (ao_transacao.is_comprovante_primeira_via != null) {
				ao_transacao.is_comprovante_primeira_via = VeSString.Replace(
						ao_transacao.is_comprovante_primeira_via, "1a VIA-CLIENTE", "");
				ao_transacao.is_comprovante_primeira_via = VeSString.Replace(
						ao_transacao.is_comprovante_primeira_via, "2a VIA-ESTABELECIMENTO", "");
			}
			if (ao_transacao.is_comprovante_segunda_via != null) {
				ao_transacao.is_comprovante_segunda_via = VeSString.Replace(
						ao_transacao.is_comprovante_segunda_via, "1a VIA-CLIENTE", "");
				ao_transacao.is_comprovante_segunda_via = VeSString.Replace(
						ao_transacao.is_comprovante_segunda_via, "2a VIA-ESTABELECIMENTO", "");
			}
		}
	}

	private final boolean TipoTransacaoNaoPrecisaConfirmacaoGet(final DalbeTorTransacao ao_transaction) {
		// These three types are answered without requiring a confirmation from the commercial
		// application.
		if ((DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CLIENT_ATIVAR.equals(ao_transaction.is_tipo) ||
				DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR.equals(ao_transaction.is_tipo) ||
				DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL.equals(ao_transaction.is_tipo))) {
			return true;
		}
		return false;
	}

	@Override
	public void Send(final DalbeTorTransacao ao_transaction)
			throws VBIFile.VBIFileInputOutputException, VBIFile.VBIFileFileNotFoundException {
		this.Send(null, null, false, ao_transaction);
	}

	public final void AdministracaoPendentePacoteConfirmacaoEnviar(final VeSInteger an_retorno,
			final String as_mensagem) {

		DalbeTorClientToAutomation dalbeTorClientToAutomation = new DalbeTorClientToAutomation();
		if (an_retorno != DalbeTorClientUtil.RETURN_CODE_ERROR_OPERATOR_CANCEL) {
			dalbeTorClientToAutomation.servico = DalbeTorClientUtil.SERVICO_CLIENT_EXECUTAR;
			dalbeTorClientToAutomation.transacao = new String[] { DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE };
		}
		dalbeTorClientToAutomation.retorno = an_retorno;
		dalbeTorClientToAutomation.sequencial = this.in_sequencial_administracao_pendente;

		if (as_mensagem != null) {
			dalbeTorClientToAutomation.mensagem = new String[] { as_mensagem };
		}
		this.Send(dalbeTorClientToAutomation, null, false, null);
	}

	protected final String[] getTiposPagamentos() {

		return this.io_transaction_manager.DatastoreGet().getTiposPagamentos();
	}

	// Tipos de transacao habilitados na loja (com fluxo configurado)
	protected final String[] TransacoesHabilitadasRetornar() {

		// Only entries that have flows and a type count; the TreeSet removes duplicates across
		// parameters and returns the names in sorted order.
		DalbeTorConfiguracaoData lo_cfg_data = this.io_transaction_manager.io_datastore.ConfiguracaoDataGet();
		Set<String> lo_st_transacos = new TreeSet<String>();

		for (int ln_parametro = 0; ln_parametro < lo_cfg_data.io_cfg_parametro.length; ln_parametro++) {
			for (int ln_mapa_bits = 0; ln_mapa_bits < lo_cfg_data.io_cfg_parametro[ln_parametro].io_valor_loja_bits.length; ln_mapa_bits++) {
				if ((lo_cfg_data.io_cfg_parametro[ln_parametro].io_valor_loja_bits[ln_mapa_bits].io_fluxos != null) &&
						(lo_cfg_data.io_cfg_parametro[ln_parametro].io_valor_loja_bits[ln_mapa_bits].io_fluxos.length > 0) &&
						(lo_cfg_data.io_cfg_parametro[ln_parametro].io_valor_loja_bits[ln_mapa_bits].is_tipo_transacao != null)) {

					lo_st_transacos.add(
							lo_cfg_data.io_cfg_parametro[ln_parametro].io_valor_loja_bits[ln_mapa_bits].is_tipo_transacao);
				}
			}
		}

		return lo_st_transacos.toArray(new String[lo_st_transacos.size()]);
	}

	// Taxas de conciliacao no formato de campos separados por ';'
	private String[] TransacaoTaxaRetornar() {

		// Each rate is percent;network;bank;card type;administrator; then the payment, with
		// financed and installment added for non-cash payments; then product;utility. Null parts
		// become empty strings. Returns null when there is no reconciliation data.
		DalbeTorConfiguracaoData lo_cfg_data = this.io_transaction_manager.io_datastore.ConfiguracaoDataGet();
		String[] ls_taxas = null;

		if ((lo_cfg_data.io_cfg_conciliacao != null) && (lo_cfg_data.io_cfg_conciliacao.length > 0)) {

			ls_taxas = new String[lo_cfg_data.io_cfg_conciliacao.length];
			for (int ln_index_taxa = 0; ln_index_taxa < lo_cfg_data.io_cfg_conciliacao.length; ln_index_taxa++) {

				ls_taxas[ln_index_taxa] = (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_taxa_percentual != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_taxa_percentual.toString() : "");
				ls_taxas[ln_index_taxa] += (";");
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_rede != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_rede : "");
				ls_taxas[ln_index_taxa] += (";");
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_banco != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_banco.toString() : "");
				ls_taxas[ln_index_taxa] += (";");
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_tipo_cartao != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_tipo_cartao : "");
				ls_taxas[ln_index_taxa] += (";");
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_administrador != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_administrador : "");
				ls_taxas[ln_index_taxa] += (";");
				if (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento != null) {

					if (DalbeTorClientUtil.TRANSACAO_PAGAMENTO_A_VISTA.equals(lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento)) {

						ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento != null ?
								lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento : "");
						ls_taxas[ln_index_taxa] += (";");
					} else {

						ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento != null ?
								lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_pagamento : "");
						ls_taxas[ln_index_taxa] += (";");
						ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_financiado != null ?
								lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_financiado : "");
						ls_taxas[ln_index_taxa] += (";");
						ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_parcela != null ?
								lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].in_parcela.toString() : "");
						ls_taxas[ln_index_taxa] += (";");
					}
				}
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_produto != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_produto : "");
				ls_taxas[ln_index_taxa] += (";");
				ls_taxas[ln_index_taxa] += (lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_concessionaria != null ?
						lo_cfg_data.io_cfg_conciliacao[ln_index_taxa].is_concessionaria : "");

				// One trailing ';' is removed. Example: a cash rate whose utility is empty ends
				// "...;produto;" before trimming and "...;produto" after.
				if (ls_taxas[ln_index_taxa].endsWith(";")) {

					ls_taxas[ln_index_taxa] = ls_taxas[ln_index_taxa].substring(0, ls_taxas[ln_index_taxa].length() - 1);
				}
			}

			return ls_taxas;
		}

		return ls_taxas;
	}

	// Produtos habilitados por rede e tabela de operadoras de recarga
	private final void ParametrosHabilitadosProcessar(final DalbeTorClientToAutomation ao_automation) {

		// Walks the parameters of each configured network. Phone products feed the operator table,
		// all others are added to the product set, and both results are written into the reply.
		DalbeTorConfiguracaoData lo_cfg_data = this.io_transaction_manager.io_datastore.ConfiguracaoDataGet();
		int[] ln_redes = this.io_transaction_manager.io_datastore.RedeIndexGet();
		Set<String> lo_st_produtos = new TreeSet<String>();
		Map<String, String> lo_hmp_tabela_recarga = new HashMap<String, String>();

		for (int ln_rede_index = 0; ln_rede_index < ln_redes.length; ln_rede_index++) {

			String ls_produto = null;
			// The inner loop stops at the first parameter whose product is null, so parameters
			// after it on the same network are skipped.
			for (int ln_parametro = 0; ln_parametro < lo_cfg_data.io_cfg_parametro[ln_redes[ln_rede_index]].io_valor_loja_parametro.length &&
					(ls_produto = lo_cfg_data.io_cfg_parametro[ln_redes[ln_rede_index]].io_valor_loja_parametro[ln_parametro].is_produto) != null; ln_parametro++) {

				if (ls_produto.equalsIgnoreCase(DalbeTorClientUtil.TRANSACAO_PRODUTO_TIPO_TELEFONE)) {
					try {

						this.OperadorasMontar(lo_hmp_tabela_recarga,
								lo_cfg_data.io_cfg_parametro[ln_redes[ln_rede_index]].io_valor_loja_parametro[ln_parametro].XmlGet());

					} catch (VBIXmlException ex) {
						DalbeTorClientAutomationInteraction.LOGGER.error("Erro ao mostrar a lista de operadoras: ", ex);
					}
				} else {
					// Products are suffixed with "-" and the network name unless the network
					// equals TRANSACAO_REDE_CIELO; the TreeSet sorts them and removes duplicates.
					lo_st_produtos.add(DalbeTorClientUtil.TRANSACAO_REDE_CIELO.equals(lo_cfg_data.io_cfg_parametro[ln_redes[ln_rede_index]].io_valor_loja_rede.is_rede) ?
							ls_produto : (ls_produto + "-" + lo_cfg_data.io_cfg_parametro[ln_redes[ln_rede_index]].io_valor_loja_rede.is_rede));
				}
			}
		}

		ao_automation.transacao_produto = (VeSString
				.Split(VeSString.AcentoTirar(VeSUtil
						.ArrayToString(lo_st_produtos.toArray(), ",").toString()),
						","));
		ao_automation.transacao_operadora = OperadorasRetornar(lo_hmp_tabela_recarga);
	}

	private void OperadorasMontar(final Map<String, String> lo_hmp_tabela_recarga,
			final String as_xml_parametro) throws VBIXmlException {

		DalbeTorValorLojaParametroConfiguracao lo_xml_parametro = new DalbeTorValorLojaParametroConfiguracao(
				as_xml_parametro);

		if ((lo_xml_parametro.is_estabelecimento != null) && ((lo_xml_parametro.is_loja != null)
				&& ((lo_xml_parametro.is_concessionaria != null) && ((lo_xml_parametro.io_telefone_valores != null)
						&& (lo_xml_parametro.io_telefone_valores.length > 0))))) {

			// Example: first entry "OpX;11,21;" plus values "10.00,20.00-50.00"; a second entry
			// for OpX appends ";31;" and its own values.
			String ls_tabela_recarga = lo_hmp_tabela_recarga.get((lo_xml_parametro.is_concessionaria));
			lo_hmp_tabela_recarga.put((lo_xml_parametro.is_concessionaria), (ls_tabela_recarga == null
					? (lo_xml_parametro.is_concessionaria + ";"
							+ (lo_xml_parametro.in_telefone_codigo_area == null ? ""
									: (VeSUtil.ArrayToString(lo_xml_parametro.in_telefone_codigo_area,
											",")))
							+ ";")
					: (ls_tabela_recarga + ";" + (lo_xml_parametro.in_telefone_codigo_area == null ? ""
							: (VeSUtil.ArrayToString(
									lo_xml_parametro.in_telefone_codigo_area, ",")))
							+ ";")));

			// Valores de recarga: valor unico ou faixa "min-max", separados por ','
			String ls_valores = "";
			// A range whose minimum equals its maximum is written as one value, otherwise as
			// min-max. Commas in the formatted amounts become dots, and ranges are separated by
			// ','.
			for (int ln_2 = 0; ln_2 < lo_xml_parametro.io_telefone_valores.length; ln_2++) {

				ls_valores += ((lo_xml_parametro.io_telefone_valores[ln_2].io_telefone_recarga_valor_min
						.compareTo(lo_xml_parametro.io_telefone_valores[ln_2].io_telefone_recarga_valor_max) == 0
								? lo_xml_parametro.io_telefone_valores[ln_2].io_telefone_recarga_valor_min
										.format("#########.##")
										: lo_xml_parametro.io_telefone_valores[ln_2].io_telefone_recarga_valor_min
										.format("#########.##")
										+ "-"
										+ lo_xml_parametro.io_telefone_valores[ln_2].io_telefone_recarga_valor_max
										.format(
												"#########.##"))
						.replace(",", ".")) + (ln_2 < (lo_xml_parametro.io_telefone_valores.length - 1) ? ","
						: "");
			}
			lo_hmp_tabela_recarga.put(lo_xml_parametro.is_concessionaria,
					lo_hmp_tabela_recarga.get(lo_xml_parametro.is_concessionaria) + ls_valores);
		}

	}

	private String[] OperadorasRetornar(final Map<String, String> lo_hmp_tabela_recarga) {

		ArrayList<String> lo_arl_tabela = new ArrayList<String>();
		for (int ln_tabela_index = 0; ln_tabela_index < lo_hmp_tabela_recarga.size(); ln_tabela_index++) {

			String ls_operadora = lo_hmp_tabela_recarga.keySet().toArray()[ln_tabela_index].toString();
			lo_arl_tabela.add(lo_hmp_tabela_recarga.get(ls_operadora));
		}

		return (lo_arl_tabela.size() == 0
				? null
				: (lo_arl_tabela.toArray(new String[lo_arl_tabela.size()])));
	}

	private final boolean ColetaCampoVerificar(final DalbeTorClientToAutomation ao_automation) {
		// Any collect tag, sequence or return, marks the packet as a reply to a collect prompt.
		if ((ao_automation.automacao_coleta_sequencial != null) || (ao_automation.automacao_coleta_retorno != null)) {
			return true;
		}

		return false;
	}

	private final boolean ServicoPinpad(final DalbeTorClientToAutomation ao_automation) {

		if (DalbeTorClientUtil.SERVICO_CLIENT_MOSTRAR.equalsIgnoreCase(ao_automation.servico) ||
				DalbeTorClientUtil.SERVICO_CLIENT_COLETAR.equalsIgnoreCase(ao_automation.servico) ||
				DalbeTorClientUtil.SERVICO_CLIENT_PERGUNTAR.equalsIgnoreCase(ao_automation.servico)) {
			return true;
		}

		return false;
	}

	public DalbeTorClientToAutomation RespostaAplicacaoComercialConsistir(final VeSInteger an_sequencial_enviado,
			final VeSInteger an_retorno_esperado) throws DalbeTorClientException {

		DalbeTorClientToAutomation dalbeTorClientToAutomation = null;
		try {
			// The 1 ms poll means the reply must already be queued; the waiting is done earlier by
			// Send.
			dalbeTorClientToAutomation = receivedCollectAutomations.poll(1L, TimeUnit.MILLISECONDS);
		} catch (Throwable ex) {
			LOGGER.error("erro na leitura dos dados recebidos", ex);
		}

		if (dalbeTorClientToAutomation == null) {
			dalbeTorClientToAutomation = new DalbeTorClientToAutomation();
			dalbeTorClientToAutomation.automacao_coleta_sequencial = an_sequencial_enviado;
			dalbeTorClientToAutomation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
		}

		// PIN-pad service packets are returned without the sequence and return checks.
		if (!ServicoPinpad(dalbeTorClientToAutomation)) {

			if (dalbeTorClientToAutomation.automacao_coleta_sequencial == null) {

				throw new DalbeTorClientException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA
								+ ": Sequencial não recebido"));
			}

			if (dalbeTorClientToAutomation.automacao_coleta_sequencial.compareTo(an_sequencial_enviado) != 0) {

				throw new DalbeTorClientException((DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA
						+ ": Sequencial recebido (" + dalbeTorClientToAutomation.automacao_coleta_sequencial
						+ ") diferente do esperado (" + an_sequencial_enviado + ")"));
			}

			if (dalbeTorClientToAutomation.automacao_coleta_retorno == null) {

				throw new DalbeTorClientException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA + ": Retorno não recebido"));

			} else if (dalbeTorClientToAutomation.automacao_coleta_retorno
					.compareTo(DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED) == 0) {

				throw new DalbeTorClientException(
						DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA_AC);

			} else if (dalbeTorClientToAutomation.automacao_coleta_retorno.compareTo(an_retorno_esperado) != 0) {

				throw new DalbeTorClientException(
						(DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA + ": Retorno recebido (" +
								dalbeTorClientToAutomation.automacao_coleta_retorno + ") diferente do esperado (" +
								an_retorno_esperado + ")"));
			}
		}
		return dalbeTorClientToAutomation;
	}

	public final DalbeTorClientToAutomation RetornoCartaoNumeroConsistir() {

		return RetornoCartaoNumeroConsistir(true);
	}

	public final DalbeTorClientToAutomation RetornoCartaoNumeroConsistir(boolean receive) {

		DalbeTorClientToAutomation dalbeTorClientToAutomation = null;
		try {
			if (!receive && this.receivedCollectAutomations.isEmpty()) {
				return null;
			}
			dalbeTorClientToAutomation = receivedCollectAutomations.poll(1L, TimeUnit.MILLISECONDS);
		} catch (Throwable ex) {
			LOGGER.error("erro na leitura dos dados recebidos", ex);
		}

		if (dalbeTorClientToAutomation == null) {
			dalbeTorClientToAutomation = new DalbeTorClientToAutomation();
			dalbeTorClientToAutomation.automacao_coleta_sequencial = new VeSInteger(
					this.in_sequencial_incrementar);
			dalbeTorClientToAutomation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
		}

		boolean lb_pp_close = false;
		if ((dalbeTorClientToAutomation.automacao_coleta_sequencial != null)
				&& (dalbeTorClientToAutomation.automacao_coleta_sequencial.longValue() > 0)
				&& (dalbeTorClientToAutomation.automacao_coleta_retorno == null)) {

			dalbeTorClientToAutomation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
			dalbeTorClientToAutomation.automacao_coleta_mensagem = new String[] {
					DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA
							+ ": Retorno não encontrado" };
		} else if ((dalbeTorClientToAutomation.automacao_coleta_retorno != null)
				&& (dalbeTorClientToAutomation.automacao_coleta_retorno.longValue() > 0)
				&& (dalbeTorClientToAutomation.automacao_coleta_sequencial == null)) {

			dalbeTorClientToAutomation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
			dalbeTorClientToAutomation.automacao_coleta_mensagem = new String[] {
					DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA
							+ ": Sequencial inexistente" };
		} else if ((dalbeTorClientToAutomation.automacao_coleta_sequencial == null)
				&& (dalbeTorClientToAutomation.automacao_coleta_retorno == null)) {

			dalbeTorClientToAutomation.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_TIMEOUT;
			dalbeTorClientToAutomation.automacao_coleta_mensagem = new String[] {
					DalbeTorClientAutomationInteraction.MENSAGEM_TRANSACAO_CANCELADA
							+ ": Estouro de tempo por uma resposta excedido" };
		}
		return dalbeTorClientToAutomation;
	}

	public final void setException(boolean ab_exception) {
	}

	private final boolean PinpadEmUsoVerificar() {
		// True when a PIN-pad object exists and reports itself connected.
		if ((this.io_transaction_manager.io_client.PinpadGet() != null) &&
				(this.io_transaction_manager.io_client.PinpadGet().Connected())) {
			return true;
		}
		return false;
	}

	protected void PinpadClose() {

		new VBIThread(this.getClass().getSimpleName() + ".PinpadClose-" +
				this.transactionId,
				true,
				false,
				true, false, new Runnable() {

					@Override
					public void run() {
						if (DalbeTorClientAutomationInteraction.this.io_transaction_manager.io_client.PinpadGet() != null
								&& DalbeTorClientAutomationInteraction.this.io_transaction_manager.io_client.PinpadGet()
										.Connected()) {

							// Pede a retirada do cartao se a coleta ainda estiver em andamento
							if (DalbeTorClientAutomationInteraction.this.IsThereCardToRemove()
									&& DalbeTorClientAutomationInteraction.this.ib_responder_aplicacao_comercial
									&& DalbeTorClientAutomationInteraction.this.ib_being_collected) {

								DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation(
										"");
								lo_automation_send.automacao_coleta_retorno = VeSInteger.ZERO;
								lo_automation_send.automacao_coleta_mensagem = new String[] {
										MENSAGEM_RETIRE_CARTAO };
								DalbeTorClientAutomationInteraction.this.Send(lo_automation_send, null, true,
										null);
							}

							try {
								DalbeTorClientAutomationInteraction.this.io_transaction_manager.io_client.PinpadGet()
										.PP_Close();
							} catch (Exception ex) {

								DalbeTorClientAutomationInteraction.LOGGER.error(
										"Problemas ao fechar a comunicação com o PIN-Pad-"
												+ DalbeTorClientAutomationInteraction.this.transactionId,
										ex);
							}
						}
					}
				});
	}

	public final boolean IsThereCardToRemove() {

		return (this.io_transaction_manager.io_client.PinpadGet() != null &&
				this.io_transaction_manager.io_client.PinpadGet().Connected() && this.io_transaction_manager.io_client.PinpadGet().CartaoRemoverVerificar()) &&
				(this.io_transaction_manager != null) &&
				(this.io_transaction_manager.io_client.in_mode == 3);
	}

	private final void AutomationSend(final DalbeTorClientToAutomation ao_automation)
			throws VeSComm.VeSCommException {

		String ls_buffer = ao_automation.toString();
		if (this.ib_responder_aplicacao_comercial) {

			// Apos um servico de PIN-Pad continua respondendo; nos demais aguarda o proximo pacote
			this.ib_responder_aplicacao_comercial = this.ServicoPinpad(ao_automation);

			this.Send(ls_buffer);
		}
	}

	protected final void Send(String as_buffer) throws VeSComm.VBICommDisconnectedException, VeSComm.VeSCommNotConnectedException {

		String ls_buffer = replaceVBIDestaxa(as_buffer) + DalbeTorClientAutomationInteraction.SEQUENCE_FINAL;
		byte[] lh_buffer = VeSString.AcentoTirar(ls_buffer).getBytes();
		if (io_communication.Connected()) {
			// Traced first: the reply may be traced before this send returns, masked by this prompt
			this.TraceAutomacao('S', as_buffer);
			io_communication.Send(lh_buffer);
		}
	}

	private static String replaceVBIDestaxa(String message) {
		// Every occurrence of the three-letter token VBI in outgoing text is replaced by the
		// literal on the next line.
		if ((message != null) && ((message.contains("VBI")))) {
			return message.replace("VBI", "Destaxa");
		}
		return message;
	}

	@Override
	public void Finalize() {

		try {

			this.ThreadReceiveNotify();

			if (this.io_thd_receive != null) {

				if (!this.io_thd_receive.Interrupted()) {

					this.io_thd_receive.Interrupt(null);
				}
			}
			if (this.io_communication != null) {

				this.io_communication.DisconnectAll();
			}
			super.finalize();

		} catch (Throwable ex) {

			DalbeTorClientAutomationInteraction.LOGGER
					.error("Falha na execução do método Finalize(). Detalhes.: " + VeSException.StackGet(ex));
		} finally {
			if (this.instanceCallback != null) {
				this.instanceCallback.callback();
			}
		}
	}

	@Override
	public final String TransacaoRequisitadaSet() {
		// Reports the manager's transaction type, except that the two boleto literals of the
		// original request are returned as the application sent them.
		String ls_transaction_automation = io_transaction_manager.TransactionGet().is_tipo;
		if (this.is_automation_transaction != null) {
			if (("Conta Boleto Pagar".equals(this.is_automation_transaction))
					||
					("Administracao Boleto Cancelar"
							.equals(VeSString.AcentoTirar(this.is_automation_transaction)))) {

				ls_transaction_automation = this.is_automation_transaction;
			}
		}
		return ls_transaction_automation;
	}

	@Override
	public void Request(DalbeTorTransacao ao_transacao) {
	}

	@Override
	public void update(Observable ao_observable, Object ao_object) {
	}

	/**
	 * Verifica o timeout passado como parametro
	 *
	 * @param timeout
	 *            Tempo limite em milissegundos. Zero ou maior que 2 minutos
	 *            retorna o tempo padrão de 2 minutos.
	 * @return o timeout a utilizar, ou null quando não informado
	 */
	private Integer getTimeOutPadrao(Integer timeout) {

		// Example: 0 gives 120000, 150000 gives 120000, 30000 stays 30000, and null stays null.
		Integer retornoTimeout = null;

		if (timeout != null) {

			int ln_timeout_padrao = 120000;// Tempo padrão em milissegundos, 2 minutos = 120000 milissegundos
			retornoTimeout = (timeout == 0 || timeout > ln_timeout_padrao) ? ln_timeout_padrao : timeout;

		}

		return retornoTimeout;
	}

	@Override
	public void sendRespostaVideo(final DalbeTorClientToAutomation dalbeTorClientToAutomation,
			final Integer timeout, final Throwable throwable,
			final DalbeTorTransacao dalbeTorTransacao, boolean transacaoStatus) {
		// When a card must still be removed and transacaoStatus is true, a remove-card prompt goes
		// out first with the current counter value, not incremented, and the gate is reopened. The
		// packet is then sent as a collect prompt with the given timeout.
		if ((this.io_transaction_manager.io_client.PinpadGet() != null &&
				this.io_transaction_manager.io_client.PinpadGet().CartaoRemoverVerificar())
				&& transacaoStatus) {
			try {
				DalbeTorClientToAutomation lo_retire_cartao = new DalbeTorClientToAutomation();
				lo_retire_cartao.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_NOT_CONFIRMATION;
				lo_retire_cartao.automacao_coleta_mensagem = new String[] { DalbeTorClientAutomationInteraction.MENSAGEM_RETIRE_CARTAO };
				lo_retire_cartao.automacao_coleta_sequencial = new VeSInteger(this.in_sequencial_incrementar);
				this.AutomationSend(lo_retire_cartao);
				this.ib_responder_aplicacao_comercial = true;
				this.io_transaction_manager.io_client.PinpadGet()
						.PP_RemoveCard();
			} catch (Exception ex) {
				LOGGER.warn("erro na execucao do retire do cartao", ex);
			}
		}

		this.Send(dalbeTorClientToAutomation, timeout, true, dalbeTorTransacao);
	}
}
