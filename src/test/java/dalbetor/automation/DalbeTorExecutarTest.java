/*
 * executar: transactions processed, answered, confirmed and undone, through a socket to the
 * program as main starts it.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dalbetor.DalbeTorClientPrograma;

/**
 * Each test starts a fresh program with its own temp folder and log, so no pending sale carries
 * from one test to another.
 */
class DalbeTorExecutarTest {

	/**
	 * The refusal test sends this number with its last digit changed to 2 and expects "Cartao
	 * invalido".
	 */
	private static final String CARTAO = "4111111111111111";

	/**
	 * Sends servico, retorno, sequencial and transacao first, then the extra tag and value pairs;
	 * these tests send retorno 1 for a new transaction and 0 or 9 on a pending sequence, which
	 * ConfirmarEDesfazerVerificar shows confirming and undoing it.
	 */
	private static DalbeTorClientToAutomation Executar(DalbeTorClientPrograma.Aplicacao ao_aplicacao, String as_retorno,
			int an_sequencial, String as_transacao, String... as_tags) throws Exception {
		return ao_aplicacao.Pedir(Stream.concat(Stream.of("servico", "executar", "retorno", as_retorno, "sequencial",
				String.valueOf(an_sequencial), "transacao", as_transacao), Arrays.stream(as_tags)).toArray(String[]::new));
	}

	/**
	 * Approval as these tests check it: the given retorno, transacao_resposta 0, an NSU and a
	 * first receipt copy.
	 */
	private static void AprovadaVerificar(DalbeTorClientToAutomation ao_resposta, String as_retorno) {
		assertEquals(as_retorno, ao_resposta.retorno.toString());
		assertEquals("0", ao_resposta.transacao_resposta);
		assertNotNull(ao_resposta.transacao_nsu);
		assertNotNull(ao_resposta.transacao_comprovante_1via);
	}

	// Confirms the pending sale an_confirmar and undoes an_desfazer, which is then no longer pending
	private static void ConfirmarEDesfazerVerificar(DalbeTorClientPrograma.Aplicacao ao_aplicacao, int an_confirmar, int an_desfazer)
			throws Exception {
		// retorno 0 on a pending sequence answers with retorno 1 and the confirmation message.
		DalbeTorClientToAutomation lo_resposta = Executar(ao_aplicacao, "0", an_confirmar, "Cartao Vender");
		assertArrayEquals(new String[] { "Transacao Confirmada" }, lo_resposta.mensagem);
		assertEquals("1", lo_resposta.retorno.toString());
		lo_resposta = Executar(ao_aplicacao, "9", an_desfazer, "Cartao Vender");
		assertArrayEquals(new String[] { "Transacao Desfeita" }, lo_resposta.mensagem);
		assertEquals("1", lo_resposta.retorno.toString());
		// Once undone, the sequence is no longer pending, so confirming it is refused with this
		// message.
		lo_resposta = Executar(ao_aplicacao, "0", an_desfazer, "Cartao Vender");
		assertArrayEquals(new String[] { "Sequencial enviado nao e de uma transacao pendente." }, lo_resposta.mensagem);
	}

	@Test
	void vendaAprovadaConfirmadaEOutraDesfeita() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Approved sales answer retorno 0, while confirmation, undo and administrative
			// requests answer 1.
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "10.50",
					"transacao_cartao_numero", CARTAO);
			AprovadaVerificar(lo_resposta, "0");
			assertNotNull(lo_resposta.transacao_autorizacao);
			assertNotNull(lo_resposta.transacao_comprovante_2via);
			// The first six and last four digits are kept and the eight between are masked, so
			// 4111111111111111 gives 411111******1111.
			assertEquals("411111******1111", lo_resposta.transacao_cartao_numero);
			assertEquals("10.50", lo_resposta.transacao_valor.toString());

			lo_resposta = Executar(lo_aplicacao, "1", 2, "Cartao Vender", "transacao_valor", "5.00", "transacao_cartao_numero", CARTAO);
			AprovadaVerificar(lo_resposta, "0");
			// the older sale is still pending, so its sequence is accepted
			ConfirmarEDesfazerVerificar(lo_aplicacao, 1, 2);
		}
	}

	@Test
	void vendaSemCartaoPedeONumeroAAplicacao() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Without a card number the program asks back with collection tags; each answer echoes
			// automacao_coleta_sequencial, which counts 1, then 2.
			DalbeTorClientToAutomation lo_pergunta = Executar(lo_aplicacao, "1", 1, "Cartao Vender");
			assertEquals("transacao_cartao_numero", lo_pergunta.automacao_coleta_palavra_chave);
			assertEquals("N", lo_pergunta.automacao_coleta_tipo);
			assertEquals("1", lo_pergunta.automacao_coleta_sequencial.toString());
			// retorno 0 with the information answers the question, and the reply is the next
			// question, the amount.
			lo_pergunta = lo_aplicacao.Pedir("automacao_coleta_sequencial", "1", "automacao_coleta_retorno", "0",
					"automacao_coleta_informacao", "5555555555554444");
			assertEquals("transacao_valor", lo_pergunta.automacao_coleta_palavra_chave);
			assertEquals("2", lo_pergunta.automacao_coleta_sequencial.toString());
			// The last collection answer gets the transaction result itself.
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("automacao_coleta_sequencial", "2", "automacao_coleta_retorno",
					"0", "automacao_coleta_informacao", "8.00");
			AprovadaVerificar(lo_resposta, "0");
			assertEquals("8.00", lo_resposta.transacao_valor.toString());
			assertEquals("555555******4444", lo_resposta.transacao_cartao_numero);
			// the card number typed by the application is masked in the log
			assertTrue(lo_programa.SaidaGet().contains("automacao_coleta_informacao=\"****************\""));
			// The full number must appear nowhere in the merged output, not only in the collection
			// line.
			assertTrue(!lo_programa.SaidaGet().contains("5555555555554444"));
		}
	}

	@Test
	void debitoEParceladoChegamAResposta() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// transacao_tipo_cartao, transacao_pagamento and transacao_parcela are echoed back in
			// the answer.
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "7.00",
					"transacao_cartao_numero", CARTAO, "transacao_tipo_cartao", "Debito");
			AprovadaVerificar(lo_resposta, "0");
			assertEquals("Debito", lo_resposta.transacao_tipo_cartao);
			lo_resposta = Executar(lo_aplicacao, "1", 2, "Cartao Vender", "transacao_valor", "30.00", "transacao_cartao_numero", CARTAO,
					"transacao_pagamento", "Parcelado", "transacao_parcela", "3");
			AprovadaVerificar(lo_resposta, "0");
			assertEquals("Parcelado", lo_resposta.transacao_pagamento);
			assertEquals("3", lo_resposta.transacao_parcela.toString());
		}
	}

	@Test
	void confirmacaoEDesfazimentoDepoisDeReconectarPeloLogDoClient() throws Exception {
		// The program stays up across two connections: sales 5 and 6 made on the first are
		// confirmed and undone on the second, so pending state outlives the socket.
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma()) {
			try (DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
				AprovadaVerificar(Executar(lo_aplicacao, "1", 5, "Cartao Vender", "transacao_valor", "1.00", "transacao_cartao_numero", CARTAO), "0");
				AprovadaVerificar(Executar(lo_aplicacao, "1", 6, "Cartao Vender", "transacao_valor", "2.00", "transacao_cartao_numero", CARTAO), "0");
			}
			try (DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
				ConfirmarEDesfazerVerificar(lo_aplicacao, 5, 6);
			}
		}
	}

	@Test
	void administracaoPendenteReimprimirEExtratoGeral() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// With nothing pending the answer is a message with retorno 1, not an error.
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 1, "Administracao Pendente");
			assertArrayEquals(new String[] { "Nao ha transacoes pendentes para este terminal." }, lo_resposta.mensagem);
			assertEquals("1", lo_resposta.retorno.toString());

			String ls_nsu = Executar(lo_aplicacao, "1", 2, "Cartao Vender", "transacao_valor", "2.00", "transacao_cartao_numero", CARTAO)
					.transacao_nsu.toString();
			lo_resposta = Executar(lo_aplicacao, "1", 3, "Administracao Pendente");
			// Administracao Pendente undoes sale 2 and lists it as "sequencial N NSU X;",
			// answering with its own sequence, 3.
			assertArrayEquals(new String[] { "Transacoes pendentes desfeitas: sequencial 2 NSU " + ls_nsu + ";" }, lo_resposta.mensagem);
			assertEquals("3", lo_resposta.sequencial.toString());
			assertEquals("1", lo_resposta.retorno.toString());

			// The reprinted receipt carries the NSU of the undone sale.
			lo_resposta = Executar(lo_aplicacao, "1", 4, "Administracao Reimprimir");
			assertEquals("1", lo_resposta.retorno.toString());
			assertTrue(lo_resposta.transacao_comprovante_1via.contains("NSU: " + ls_nsu));
			lo_resposta = Executar(lo_aplicacao, "1", 5, "Administracao Extrato Geral");
			assertEquals("1", lo_resposta.retorno.toString());
			// The statement line shows that sale as Desfeita with its value.
			assertTrue(lo_resposta.transacao_comprovante_1via.contains("Cartao Vender NSU " + ls_nsu + " VALOR 2.00 Desfeita"));
		}
	}

	@Test
	void cadaTipoChegaARespostaComSuasPartes() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// One request per transaction type, each with the tags that type needs; each answer is
			// checked for the tag or receipt line that type adds.
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 1, "Telefone Recarregar", "transacao_telefone_ddd", "11",
					"transacao_telefone_numero", "999990000", "transacao_administradora", "Vivo", "transacao_valor", "20.00");
			AprovadaVerificar(lo_resposta, "0");
			assertTrue(lo_resposta.transacao_comprovante_1via.contains("TELEFONE: (11) 999990000 Vivo"));
			lo_resposta = Executar(lo_aplicacao, "1", 2, "Conta Boleto Pagar", "transacao_codigo_barras", "34191790010104351004791020150008",
					"transacao_valor", "100.00");
			AprovadaVerificar(lo_resposta, "0");
			assertEquals("34191790010104351004791020150008", lo_resposta.transacao_codigo_barras);
			lo_resposta = Executar(lo_aplicacao, "1", 3, "Cheque Consultar", "transacao_cheque_cmc7", "34191790", "transacao_valor", "50.00");
			AprovadaVerificar(lo_resposta, "0");
			assertTrue(lo_resposta.transacao_comprovante_1via.contains("CHEQUE: 34191790"));
			lo_resposta = Executar(lo_aplicacao, "1", 4, "Fidelidade Pontos Acumular", "transacao_fidelidade_cpf_portador", "12345678909",
					"transacao_valor", "50.00");
			AprovadaVerificar(lo_resposta, "0");
			assertTrue(lo_resposta.transacao_comprovante_1via.contains("FIDELIDADE CPF: 12345678909"));
			lo_resposta = Executar(lo_aplicacao, "1", 5, "Digital Pagar", "transacao_modalidade_pagamento", "Pix", "transacao_valor", "9.00");
			AprovadaVerificar(lo_resposta, "0");
			assertEquals("Pix", lo_resposta.transacao_modalidade_pagamento);
			assertNotNull(lo_resposta.transacao_payment_id);
			// Enviar adds the outer quotes, so the inner ";" makes this a list of two entries,
			// each a ;-separated record; the second leaves its last two fields empty.
			lo_resposta = Executar(lo_aplicacao, "1", 6, "Cartao Vender", "transacao_valor", "100.00", "transacao_cartao_numero", CARTAO,
					"transacao_vendedor", "V1;P1;S1;100.00;I1;Camisa;60.00;1.00;1.5\";\"V1;P1;S1;100.00;I2;Meia;40.00;;");
			AprovadaVerificar(lo_resposta, "0");
			// The identifiers come from the NSU: with NSU 123 the payment is PAG123 and the
			// transaction is P1-123, P1 being the entry's second field.
			assertEquals("PAG" + lo_resposta.transacao_nsu, lo_resposta.transacao_vendedor_identificador_pagamento);
			assertEquals("P1-" + lo_resposta.transacao_nsu, lo_resposta.transacao_vendedor_identificador_transacao);
		}
	}

	@Test
	void cartaoRecusadoEParametrosInvalidos() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "3.00",
					"transacao_cartao_numero", "4111111111111112");
			// A refused card answers retorno 9 with its own transacao_resposta and message.
			assertEquals("9", lo_resposta.retorno.toString());
			assertArrayEquals(new String[] { "Cartao invalido" }, lo_resposta.mensagem);
			assertEquals("14", lo_resposta.transacao_resposta);

			// Each case is a transacao name followed by tag and value pairs; they use sequences 2
			// to 7 and each expects retorno 4 with the matching message below.
			String[][] ls_casos = { { "Xpto" }, { "Cartao Vender", "transacao_tipo_cartao", "Ouro" },
					{ "Cartao Vender", "transacao_pagamento", "Fiado" }, { "Cartao Vender", "transacao_rede", "Outra" },
					{ "Cartao Vender", "transacao_vendedor", "V1;P1;S1" }, { "Cartao Vender", "transacao_processar", "61" } };
			// transacao_processar accepts 0 to 60, so 61 is refused.
			String[] ls_mensagens = { "Transacao Xpto nao habilitada para esta loja", "Tag <transacao_tipo_cartao> inexistente ou seu conteudo e invalido",
					"Tag <transacao_pagamento> inexistente ou seu conteudo e invalido", "Tag <transacao_rede> inexistente ou seu conteudo e invalido",
					"Tag <transacao_vendedor> inexistente ou seu conteudo e invalido",
					"Tag <transacao_processar> inexistente ou seu conteudo e invalido: O valor deve estar entre 0 e 60" };
			for (int ln_1 = 0; ln_1 < ls_casos.length; ln_1++) {
				// copyOfRange drops the transacao name and passes the rest as extra tags.
				lo_resposta = Executar(lo_aplicacao, "1", ln_1 + 2, ls_casos[ln_1][0], Arrays.copyOfRange(ls_casos[ln_1], 1, ls_casos[ln_1].length));
				assertEquals("4", lo_resposta.retorno.toString());
				assertArrayEquals(new String[] { ls_mensagens[ln_1] }, lo_resposta.mensagem);
			}
			// the network as the application writes it
			AprovadaVerificar(Executar(lo_aplicacao, "1", 9, "Cartao Vender", "transacao_valor", "3.00", "transacao_cartao_numero", CARTAO,
					"transacao_rede", "Redecard"), "0");
		}
	}

	@Test
	void enquantoAPerguntaAguardaOutraTransacaoEhIgnoradaEORetorno9Cancela() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Leaving out the card number makes sale 1 wait on a question.
			assertEquals("transacao_cartao_numero", Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "4.00")
					.automacao_coleta_palavra_chave);
			// While that question waits, a new executar is refused with retorno 4, and the
			// question stays open.
			DalbeTorClientToAutomation lo_resposta = Executar(lo_aplicacao, "1", 2, "Cartao Vender", "transacao_valor", "4.00");
			assertArrayEquals(new String[] { "Requisicao ignorada: Transacao em andamento" }, lo_resposta.mensagem);
			assertEquals("4", lo_resposta.retorno.toString());

			// automacao_coleta_retorno 9 cancels, and the answer carries retorno 9, its own
			// response code and message.
			lo_resposta = lo_aplicacao.Pedir("automacao_coleta_sequencial", "1", "automacao_coleta_retorno", "9");
			assertEquals("9", lo_resposta.automacao_coleta_retorno.toString());
			assertEquals("78", lo_resposta.automacao_coleta_transacao_resposta);
			assertArrayEquals(new String[] { "Transacao cancelada pela Aplicacao Comercial" }, lo_resposta.automacao_coleta_mensagem);
			// processing has ended: a new transaction is taken
			AprovadaVerificar(Executar(lo_aplicacao, "1", 3, "Cartao Vender", "transacao_valor", "1.00", "transacao_cartao_numero", CARTAO), "0");
		}
	}

	@Test
	void semRespostaNoTempoDeTransacaoProcessarCancela() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// transacao_processar 2 makes the question wait 2 s, echoed in
			// automacao_coleta_timeout.
			DalbeTorClientToAutomation lo_pergunta = Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "4.00",
					"transacao_processar", "2");
			assertEquals("2", lo_pergunta.automacao_coleta_timeout);
			// With no reply sent, two packets arrive unasked, well within the 30 s socket timeout:
			// first a timeout notice with retorno 8, then the cancellation with retorno 9.
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Receber();
			assertArrayEquals(new String[] { "Tempo excedido ao aguardar resposta da aplicacao comercial (2 segundos)" },
					lo_resposta.automacao_coleta_mensagem);
			assertEquals("8", lo_resposta.automacao_coleta_retorno.toString());
			lo_resposta = lo_aplicacao.Receber();
			assertEquals("9", lo_resposta.automacao_coleta_retorno.toString());
			assertEquals("78", lo_resposta.automacao_coleta_transacao_resposta);
		}
	}

	@Test
	void modo1MostraAJanelaEnquantoPedeOCartao() throws Exception {
		// modo=1 is written into client.properties as a setting.
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma("modo=1");
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			Executar(lo_aplicacao, "1", 1, "Cartao Vender", "transacao_valor", "4.00");
			// The window title, with its accent, as xwininfo lists it while the card is being
			// asked for.
			assertTrue(JanelasListar().contains("\"Cartão Vender\""));
			AprovadaVerificar(lo_aplicacao.Pedir("automacao_coleta_sequencial", "1", "automacao_coleta_retorno", "0",
					"automacao_coleta_informacao", CARTAO), "0");
		}
	}

	private static String JanelasListar() throws Exception {
		// Needs the xwininfo program and an X display; its output lists every window under the
		// root.
		Process lo_processo = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
		return new String(lo_processo.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
