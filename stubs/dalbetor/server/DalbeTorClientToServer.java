/*
 * Stand-in for the payment server, which cannot be had here: it answers the client in process.
 * It declines a card number that fails the Luhn check, approves the rest with a rising NSU, an
 * authorisation code, the date and the shop's identification, builds the receipts from the
 * transaction, and keeps the approvals to confirm, undo, reprint and list them.
 */
package dalbetor.server;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorException;
import dalbetor.structure.DalbeTorTransacao;
import lib.type.VBIDatetime;
import lib.type.VeSInteger;

public class DalbeTorClientToServer {

	// Types answered in one leg, with no confirmation
	private static final Set<String> TIPOS_UMA_PERNA = Set.of(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CLIENT_ATIVAR,
			DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR, DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL);

	private final String is_estabelecimento_codigo;
	private final String is_estabelecimento;
	private final String is_loja;
	private final String is_terminal;
	private final SecureRandom io_random = new SecureRandom();
	private long in_sequencial = 0L;
	private long in_nsu = 0L;
	// Approved transactions by NSU: their state and their summary line
	private final Map<Long, String[]> io_aprovadas = new LinkedHashMap<>();
	private DalbeTorTransacao io_ultima_aprovada;

	public DalbeTorClientToServer(String as_estabelecimento_codigo, String as_estabelecimento, String as_loja, String as_terminal) {
		this.is_estabelecimento_codigo = as_estabelecimento_codigo;
		this.is_estabelecimento = as_estabelecimento;
		this.is_loja = as_loja;
		this.is_terminal = as_terminal;
	}

	public synchronized void TransacaoProcessar(DalbeTorTransacao ao_transacao) {
		ao_transacao.in_sequencial = new VeSInteger(++this.in_sequencial);
		ao_transacao.id_server_recebido_data_hora = new VBIDatetime();
		ao_transacao.is_identificacao = this.is_estabelecimento_codigo;
		ao_transacao.is_estabelecimento = this.is_estabelecimento;
		ao_transacao.is_loja = this.is_loja;
		ao_transacao.is_terminal = this.is_terminal;
		String ls_cartao = (ao_transacao.TransacaoCartaoGet() == null ? null : ao_transacao.TransacaoCartaoGet().is_cartao_numero);

		if ((ls_cartao != null) && !ls_cartao.isEmpty() && !LuhnVerificar(ls_cartao)) {
			ao_transacao.is_resposta = "14";
			ao_transacao.io_problem = new DalbeTorException("Cartao invalido");
			return;
		}
		if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR.equals(ao_transacao.is_tipo)) {
			if (this.io_ultima_aprovada == null) {
				ao_transacao.is_resposta = "12";
				ao_transacao.io_problem = new DalbeTorException("Nao ha transacao para reimprimir");
				return;
			}
			ao_transacao.is_comprovante_primeira_via = this.io_ultima_aprovada.is_comprovante_primeira_via;
			ao_transacao.is_comprovante_segunda_via = this.io_ultima_aprovada.is_comprovante_segunda_via;
			ao_transacao.is_comprovante_resumido = this.io_ultima_aprovada.is_comprovante_resumido;
		} else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL.equals(ao_transacao.is_tipo)) {
			StringBuilder ls_extrato = new StringBuilder("EXTRATO GERAL\n");
			this.io_aprovadas.forEach((ln_nsu, ls_aprovada) -> ls_extrato.append(ls_aprovada[1]).append(' ').append(ls_aprovada[0]).append('\n'));
			ao_transacao.is_comprovante_primeira_via = ls_extrato.toString();
		}

		ao_transacao.is_resposta = "00";
		ao_transacao.is_resposta_video = "TRANSACAO APROVADA";
		ao_transacao.in_perna = new VeSInteger(TIPOS_UMA_PERNA.contains(ao_transacao.is_tipo) ? 1L : 2L);
		if (ao_transacao.in_perna.compareTo(2L) == 0) {
			ao_transacao.in_nsu = new VeSInteger(++this.in_nsu);
			ao_transacao.is_autorizacao = String.format("%06d", this.io_random.nextInt(1000000));
			if (ao_transacao.getTransacaoSplitPagamento() != null) {
				ao_transacao.getTransacaoSplitPagamento().setIdentificadorPagamento("PAG" + this.in_nsu);
				ao_transacao.getTransacaoSplitPagamento().setIdentificadorTransacao(
						ao_transacao.getTransacaoSplitPagamento().getIdentificadorVenda() + "-" + this.in_nsu);
			}
			if (DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR.equals(ao_transacao.is_tipo)) {
				ao_transacao.setPaymentId(UUID.randomUUID().toString());
			}
			this.ComprovanteMontar(ao_transacao, ls_cartao);
			this.io_aprovadas.put(this.in_nsu, new String[] { "Pendente", ao_transacao.is_comprovante_resumido });
			this.io_ultima_aprovada = ao_transacao;
		}
	}

	// The receipt names the transaction and its parts, with the card number masked
	private void ComprovanteMontar(DalbeTorTransacao ao_transacao, String as_cartao) {
		StringBuilder ls_corpo = new StringBuilder(this.is_estabelecimento).append('\n').append(ao_transacao.is_tipo).append('\n');
		if (ao_transacao.in_valor != null) {
			ls_corpo.append("VALOR: ").append(ao_transacao.in_valor).append('\n');
		}
		if ((as_cartao != null) && (as_cartao.length() > 4)) {
			ls_corpo.append("CARTAO: ").append("*".repeat(as_cartao.length() - 4)).append(as_cartao.substring(as_cartao.length() - 4)).append('\n');
		}
		if (ao_transacao.TransacaoTelefoneGet() != null) {
			ls_corpo.append("TELEFONE: (").append(ao_transacao.TransacaoTelefoneGet().is_telefone_ddd).append(") ")
					.append(ao_transacao.TransacaoTelefoneGet().is_telefone_numero).append(' ')
					.append(ao_transacao.TransacaoTelefoneGet().is_telefone_operadora).append('\n');
		}
		if (ao_transacao.TransacaoContaUltimoGet() != null) {
			ls_corpo.append("CODIGO DE BARRAS: ").append(ao_transacao.TransacaoContaUltimoGet().is_codigo_barra).append('\n');
		}
		if (ao_transacao.TransacaoChequeGet() != null) {
			ls_corpo.append("CHEQUE: ").append(ao_transacao.TransacaoChequeGet()[0].is_cheque_cmc7).append('\n');
		}
		if (ao_transacao.TransacaoFidelidadeGet() != null) {
			ls_corpo.append("FIDELIDADE CPF: ").append(ao_transacao.TransacaoFidelidadeGet().is_cpf_portador).append('\n');
		}
		ls_corpo.append("NSU: ").append(ao_transacao.in_nsu).append(" AUT: ").append(ao_transacao.is_autorizacao).append('\n')
				.append(ao_transacao.id_server_recebido_data_hora);
		ao_transacao.is_comprovante_primeira_via = "1a VIA-CLIENTE\n" + ls_corpo;
		ao_transacao.is_comprovante_segunda_via = "2a VIA-ESTABELECIMENTO\n" + ls_corpo;
		ao_transacao.is_comprovante_resumido = ao_transacao.is_tipo + " NSU " + ao_transacao.in_nsu
				+ (ao_transacao.in_valor == null ? "" : " VALOR " + ao_transacao.in_valor);
	}

	public synchronized boolean Confirmar(long an_nsu) {
		return this.PendenteResolver(an_nsu, "Confirmada");
	}

	public synchronized boolean Desfazer(long an_nsu) {
		return this.PendenteResolver(an_nsu, "Desfeita");
	}

	private boolean PendenteResolver(long an_nsu, String as_estado) {
		String[] ls_aprovada = this.io_aprovadas.get(an_nsu);
		if ((ls_aprovada == null) || !"Pendente".equals(ls_aprovada[0])) {
			return false;
		}
		ls_aprovada[0] = as_estado;
		return true;
	}

	// The terminal asks for its state; the stand-in's configuration never changes
	public void StatusUpdate(boolean ab_forcar) {
		LoggerFactory.getLogger(DalbeTorClientToServer.class).info("Atualizacao de estado pedida ao servidor");
	}

	private static boolean LuhnVerificar(String as_cartao) {
		int ln_soma = 0;
		for (int ln_1 = 0; ln_1 < as_cartao.length(); ln_1++) {
			int ln_digito = Character.digit(as_cartao.charAt(as_cartao.length() - 1 - ln_1), 10);
			if (ln_digito < 0) {
				return false;
			}
			ln_soma += (ln_1 % 2 == 0) ? ln_digito : (ln_digito * 2 > 9 ? ln_digito * 2 - 9 : ln_digito * 2);
		}
		return ln_soma % 10 == 0;
	}
}
