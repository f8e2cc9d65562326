/*
 * How the server's answer becomes the reply to the application.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorClientArguments;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorTransacao;
import lib.comm.VeSComm;
import lib.type.VeSInteger;

class DalbeTorRespostaTest {

	/**
	 * Builds a transaction with the given type, server response and card number, and always sets
	 * client sequencial 4 and leg 2. TransacaoCartaoInstanciar creates the card part, so a null
	 * number still leaves a card part in place.
	 */
	private static DalbeTorTransacao TransacaoGet(String as_tipo, String as_resposta, String as_cartao) {
		DalbeTorTransacao lo_transacao = new DalbeTorTransacao();
		lo_transacao.is_tipo = as_tipo;
		lo_transacao.is_resposta = as_resposta;
		lo_transacao.in_sequencial_client = new VeSInteger(4L);
		lo_transacao.in_perna = new VeSInteger(2L);
		lo_transacao.TransacaoCartaoInstanciar().is_cartao_numero = as_cartao;
		return lo_transacao;
	}

	@Test
	void respostaDoServidorViraRetornoMensagemECartaoMascarado() throws Exception {
		// Port 0 takes any free port. The application side connects to it, and the accepted socket
		// becomes the interaction's link to the application.
		try (ServerSocket lo_servidor = new ServerSocket(0);
				Socket lo_aplicacao = new Socket("127.0.0.1", lo_servidor.getLocalPort());
				Socket lo_client = lo_servidor.accept()) {
			DalbeTorClientAutomationInteraction lo_interacao = new DalbeTorClientAutomation(
					new DalbeTorClientTransactionManager(new DalbeTorClient(new DalbeTorClientArguments(null))), new VeSComm(lo_client), null);
			// Each case gives a server response, the retorno and message it must produce, and uses
			// the response as the assertion label. io_problem is set in every case, but its text
			// appears only for TO and 51; the other codes map to their own fixed messages.
			// transacao_resposta is echoed exactly, so "078" keeps its leading zero.
			String[][] ls_casos = { { "078", "7", "Transacao cancelada pelo operador." }, { "Q1", "9", "Falha na autenticação do cartão com chip" },
					{ "2", "2", "Problema na comunicacao Client x Server" }, { "TO", "8", "sem resposta" }, { "51", "9", "sem resposta" } };
			for (String[] ls_caso : ls_casos) {
				DalbeTorTransacao lo_transacao = TransacaoGet(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, ls_caso[0], null);
				lo_transacao.io_problem = new RuntimeException("sem resposta");
				DalbeTorClientToAutomation lo_resposta = lo_interacao.TransacaoRespostaVerificar(lo_transacao);
				assertEquals(ls_caso[1], lo_resposta.retorno.toString(), ls_caso[0]);
				assertArrayEquals(new String[] { ls_caso[2] }, lo_resposta.mensagem, ls_caso[0]);
				assertEquals(ls_caso[0], lo_resposta.transacao_resposta);
			}

			// An approval "00" gives retorno 0 and transacao_resposta "0". The 11-digit number
			// 41111111112 keeps its first six digits (411111) and its last four (1112), with one
			// asterisk between them. With leg 2, the transaction stays in io_transaction_pendente
			// under its client sequencial 4.
			DalbeTorClientToAutomation lo_resposta = lo_interacao.TransacaoRespostaVerificar(
					TransacaoGet(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, "00", "41111111112"));
			assertEquals("0", lo_resposta.retorno.toString());
			assertEquals("0", lo_resposta.transacao_resposta);
			assertEquals("411111*1112", lo_resposta.transacao_cartao_numero);
			assertTrue(lo_interacao.io_transaction_pendente.containsKey(new VeSInteger(4L)));

			// The same approval on a reprint gives retorno 1 and no card number in the reply.
			lo_resposta = lo_interacao.TransacaoRespostaVerificar(
					TransacaoGet(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR, "00", "411111111"));
			assertEquals("1", lo_resposta.retorno.toString());
			assertNull(lo_resposta.transacao_cartao_numero);
		}
	}
}
