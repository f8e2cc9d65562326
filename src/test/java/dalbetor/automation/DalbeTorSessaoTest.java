/*
 * The session services of the link, through a socket to the program as main starts it.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dalbetor.DalbeTorClientPrograma;

class DalbeTorSessaoTest {

	/**
	 * Shared iniciar request with sequencial 1, the first packet of each new connection; it
	 * includes the versao tag that iniciar requires.
	 */
	private static final String[] INICIAR = { "servico", "iniciar", "retorno", "1", "sequencial", "1", "aplicacao", "Caixa",
			"aplicacao_tela", "CAIXA", "versao", "3.1" };

	@Test
	void iniciarRespondeComOClientEOEstado() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir(INICIAR);
			assertEquals("iniciar", lo_resposta.servico);
			assertEquals("1", lo_resposta.retorno.toString());
			assertEquals("DalbeTor Client", lo_resposta.aplicacao);
			assertEquals("1.0.0", lo_resposta.versao);
			// started, query pending
			assertEquals("9", lo_resposta.estado.toString());

			// An iniciar without versao is refused with retorno 4 and names the missing tag.
			lo_resposta = lo_aplicacao.Pedir("servico", "iniciar", "retorno", "1", "sequencial", "2", "aplicacao", "Caixa");
			assertEquals("4", lo_resposta.retorno.toString());
			assertArrayEquals(new String[] { "Tag <versao> inexistente ou seu conteudo e invalido" }, lo_resposta.mensagem);
		}
	}

	@Test
	void iniciarNoModo6Soma128() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma("modo=6");
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Under modo=6 the same request gives 137, the 9 of the default mode plus 128.
			assertEquals("137", lo_aplicacao.Pedir(INICIAR).estado.toString());
		}
	}

	@Test
	void ativarDesativarEFinalizarRespondemComASequencia() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// The counter is incremented before each use, so the services send 2, 3 and 4, and
			// each reply echoes its own sequencial. A first packet with sequencial 2 rather than 1
			// is accepted.
			int ln_sequencial = 1;
			for (String ls_servico : new String[] { "ativar", "desativar", "finalizar" }) {
				DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("servico", ls_servico, "retorno", "1", "sequencial",
						String.valueOf(++ln_sequencial));
				assertEquals(ls_servico, lo_resposta.servico);
				assertEquals("1", lo_resposta.retorno.toString());
				assertEquals(String.valueOf(ln_sequencial), lo_resposta.sequencial.toString());
			}
		}
	}

	@Test
	void consultarListaOQueALojaHabilitaEEncerraAConsultaPendente() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// The lists come from the shop configuration the program loads. assertArrayEquals
			// fixes their order, but the operator list is checked only by size and by one entry,
			// so its order is left open.
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("servico", "consultar", "retorno", "1", "sequencial", "1");
			assertArrayEquals(new String[] { "Administracao Pendente", "Administracao Extrato Geral", "Cartao Pre-autorizacao Solicitar",
					"Cartao Vender", "Conta Pagar", "Fidelidade Pontos Acumular", "Telefone Recarregar" }, lo_resposta.transacao);
			assertArrayEquals(new String[] { "Credito", "Credito-RedecardL0104", "Debito", "Voucher-RedecardL0104" },
					lo_resposta.transacao_produto);
			assertEquals(2, lo_resposta.transacao_operadora.length);
			assertTrue(java.util.Arrays.asList(lo_resposta.transacao_operadora).contains("Vivo;11,21;10,20-50"));
			assertArrayEquals(new String[] { "2.50;Cielo;1;Credito;Visa;A vista;Credito", "3.10;Cielo;1;Credito;Visa;Parcelado;Loja;3;Credito",
					"1.20;RedecardL0104;;Debito;Mastercard;A vista;Debito" }, lo_resposta.transacao_taxa);

			// After consultar, iniciar reports estado 1, where the first iniciar of a connection
			// gave 9.
			assertEquals("1", lo_aplicacao.Pedir("servico", "iniciar", "retorno", "1", "sequencial", "2", "versao", "3.1").estado.toString());
		}
	}

	@Test
	void consultarComLayout2ListaSoAAdministracao() throws Exception {
		// Turning layout 1 into layout 2 in the configuration leaves only administration
		// transactions in the list and no products at all.
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma(ls_loja -> ls_loja.replace("layout=\"1\"", "layout=\"2\""));
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("servico", "consultar", "retorno", "1", "sequencial", "1");
			assertArrayEquals(new String[] { "Administracao Pendente", "Administracao Extrato Geral", "Administracao Cancelar",
					"Administracao Reimprimir" }, lo_resposta.transacao);
			assertNull(lo_resposta.transacao_produto);
		}
	}

	@Test
	void sequenciaETagsObrigatoriasSaoConferidas() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Sequencial 7 is accepted first. Repeating 7 and dropping back to 3 are both refused
			// with retorno 6, and each reply carries sequencial 8.
			lo_aplicacao.Pedir("servico", "ativar", "retorno", "1", "sequencial", "7");
			for (String ls_sequencial : new String[] { "7", "3" }) {
				DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("servico", "ativar", "retorno", "1", "sequencial", ls_sequencial);
				assertArrayEquals(new String[] { "Sequencial invalido" }, lo_resposta.mensagem);
				assertEquals("6", lo_resposta.retorno.toString());
				assertEquals("8", lo_resposta.sequencial.toString());
			}
			// Malformed packets, paired by index with their messages: missing sequencial,
			// sequencial 0, missing retorno and negative retorno. All of them get retorno 4.
			String[][] ls_casos = { { "servico", "ativar", "retorno", "1" }, { "servico", "ativar", "retorno", "1", "sequencial", "0" },
					{ "servico", "ativar", "sequencial", "9" }, { "servico", "ativar", "retorno", "-1", "sequencial", "9" } };
			String[] ls_mensagens = { "Sequencial nao recebido", "O sequencial deve ser maior que zero", "Retorno nao recebido",
					"O retorno deve ser igual ou maior que zero" };
			for (int ln_1 = 0; ln_1 < ls_casos.length; ln_1++) {
				DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir(ls_casos[ln_1]);
				assertEquals("4", lo_resposta.retorno.toString());
				assertArrayEquals(new String[] { ls_mensagens[ln_1] }, lo_resposta.mensagem);
			}
			// A packet with no servico tag is answered as unknown, also with retorno 4.
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("estado", "1");
			assertArrayEquals(new String[] { "Pacote desconhecido" }, lo_resposta.mensagem);
			assertEquals("4", lo_resposta.retorno.toString());
		}
	}

	@Test
	void pacoteCortadoEhRespondidoUmaVezETextoInvalidoNaQuintaTentativa() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			lo_aplicacao.Pedir("servico", "ativar", "retorno", "1", "sequencial", "1");
			String ls_pacotes = "";
			for (int ln_1 = 2; ln_1 <= 4; ln_1++) {
				// Three ativar packets, each closed by SEQUENCE_FINAL, with sequencials 2 to 4
				// following the 1 already sent.
				ls_pacotes += "servico=\"ativar\"\r\nretorno=\"1\"\r\nsequencial=\"" + ln_1 + "\"\r\n" + DalbeTorClientAutomationInteraction.SEQUENCE_FINAL;
			}
			// two whole packets and the start of a third in one read, the rest in the next
			int ln_corte = ls_pacotes.lastIndexOf("servico") + 12;
			// lastIndexOf finds where the third packet starts, and 12 more characters cover
			// servico="ati. The first send therefore ends inside the value "ativar".
			lo_aplicacao.TextoEnviar(ls_pacotes.substring(0, ln_corte));
			// The pause makes the two halves arrive in separate reads, so the third packet has to
			// be joined across them.
			Thread.sleep(300L);
			lo_aplicacao.TextoEnviar(ls_pacotes.substring(ln_corte));
			for (String ls_sequencial : new String[] { "2", "3", "4" }) {
				assertEquals(ls_sequencial, lo_aplicacao.Receber().sequencial.toString());
			}
			// Nothing more arrives within 1.5 s, so each of the three packets was answered once.
			assertTrue(lo_aplicacao.SilencioVerificar(1500));

			long ln_inicio = System.currentTimeMillis();
			// This text has no packet end, and the retorno 9 reply with a non-empty message comes
			// no sooner than 3.5 s after it was sent.
			lo_aplicacao.TextoEnviar("isto nao e um pacote");
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Receber();
			assertEquals("9", lo_resposta.retorno.toString());
			assertTrue(System.currentTimeMillis() - ln_inicio >= 3500L);
			assertFalse(lo_resposta.mensagem[0].isEmpty());
		}
	}

	@Test
	void logMostraOsPacotesComOsDadosConfidenciaisMascarados() throws Exception {
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// The packet carries a card number, an expiry date and an admin password but no
			// servico. Waiting for "->retorno=" means the reply has been logged, so the request
			// line is already in the output.
			lo_aplicacao.Pedir("cartao_numero", "4111111111111111", "transacao_cartao_validade", "12/30", "transacao_administracao_senha",
					"segredo");
			lo_programa.SaidaAguardar("->retorno=");
			String ls_saida = lo_programa.SaidaGet();
			// Lines of one packet are logged on one line, with no CR in it
			assertTrue(ls_saida.contains("<-transacao_administracao_senha=\"0\"cartao_numero=\"0\"transacao_cartao_validade=\"0\"\n"));
			assertFalse(ls_saida.contains("4111111111111111"));
			assertFalse(ls_saida.contains("12/30"));
			assertFalse(ls_saida.contains("segredo"));
		}
	}
}
