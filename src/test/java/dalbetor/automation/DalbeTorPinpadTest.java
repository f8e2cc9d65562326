/*
 * The PIN-pad services and the card paths, through a socket to the program as main starts it,
 * with the keys of its console PIN-pad typed on its standard input.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dalbetor.DalbeTorClientPrograma;

class DalbeTorPinpadTest {

	/**
	 * Builds the program with the shop configuration's empty pinpad_modelo replaced by Console, so
	 * the PIN-pad reads its keys from the program's standard input. Any extra settings go to the
	 * program's constructor as given. If the configuration has no empty pinpad_modelo, replace
	 * changes nothing and the program starts without a PIN-pad.
	 */
	private static DalbeTorClientPrograma ProgramaComPinpad(String... as_ajustes) throws Exception {
		return new DalbeTorClientPrograma(ls_loja -> ls_loja.replace("pinpad_modelo=\"\"", "pinpad_modelo=\"Console\""), as_ajustes);
	}

	/**
	 * Sends an iniciar request with the given sequencial and returns only the estado of the reply,
	 * as text, so the tests can compare states before and after a PIN-pad service.
	 */
	private static String EstadoGet(DalbeTorClientPrograma.Aplicacao ao_aplicacao, int an_sequencial) throws Exception {
		return ao_aplicacao.Pedir("servico", "iniciar", "retorno", "1", "sequencial", String.valueOf(an_sequencial), "versao", "1")
				.estado.toString();
	}

	@Test
	void iniciarPerguntarEFinalizarAbremEFechamOPinpad() throws Exception {
		// Each test starts its own program with one application connection, and try-with-resources
		// closes them in reverse order: the connection first, then the program.
		try (DalbeTorClientPrograma lo_programa = ProgramaComPinpad(); DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			assertEquals("11", EstadoGet(lo_aplicacao, 1));
			// Enviar only sends the request; the reply comes only after a key is typed, so the
			// test sends, types, and then calls Receber. Options follow the "+" and are separated
			// by commas. The prompt numbers them from 1, so key 2 picks Debito.
			lo_aplicacao.Enviar("servico", "perguntar", "retorno", "1", "sequencial", "2", "mensagem", "Forma de pagamento?+Credito,Debito");
			lo_programa.TeclaDigitar("Forma de pagamento? 1-Credito 2-Debito", "2");
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Receber();
			assertEquals("Debito", lo_resposta.transacao_informacao);
			assertEquals("1", lo_resposta.retorno.toString());
			// Once the question has been answered the state is no longer the 11 seen before it.
			assertEquals("15", EstadoGet(lo_aplicacao, 3));
			// the idle PIN-pad was cleared to its idle text
			assertTrue(lo_programa.SaidaGet().contains("PINPAD: DalbeTor Client"));

			// A message with no "+" and no options is refused at once, so Pedir can wait for the
			// reply without any key being typed.
			lo_resposta = lo_aplicacao.Pedir("servico", "perguntar", "retorno", "1", "sequencial", "4", "mensagem", "Sem opcoes");
			assertArrayEquals(new String[] { "Pergunta invalida ou inexistente" }, lo_resposta.mensagem);

			assertEquals("finalizar", lo_aplicacao.Pedir("servico", "finalizar", "retorno", "1", "sequencial", "5").servico);
			// The pause gives the program time to close the PIN-pad after finalizar, so the next
			// state is 11 again, as it was before the first question.
			Thread.sleep(500L);
			assertEquals("11", EstadoGet(lo_aplicacao, 6));
		}
	}

	@Test
	void coletarDevolveOsDigitosDentroDosLimitesDaMensagem() throws Exception {
		try (DalbeTorClientPrograma lo_programa = ProgramaComPinpad(); DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// The prompt is followed by numbers separated by semicolons. The entry of 2 digits is
			// not returned, while the later entry of 6 digits is.
			lo_aplicacao.Enviar("servico", "coletar", "retorno", "1", "sequencial", "1", "mensagem", "Digite o codigo;4;8;30");
			lo_programa.TeclaDigitar("Digite o codigo", "12");
			// The pause lets the short entry be read and rejected before the next one is typed, so
			// the two entries are not read as one.
			Thread.sleep(300L);
			lo_programa.TeclaDigitar("Digite o codigo", "123456");
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Receber();
			assertEquals("123456", lo_resposta.transacao_informacao);
			assertEquals("1", lo_resposta.retorno.toString());
			assertEquals("coletar", lo_resposta.servico);

			// Each case is paired by index with the message it must produce: no mensagem tag,
			// retorno 2, and a non-numeric limit ("quatro"). Every one of them must be answered
			// with retorno 9.
			String[][] ls_casos = { { "retorno", "1", "sequencial", "2" }, { "retorno", "2", "sequencial", "3", "mensagem", "x" },
					{ "retorno", "1", "sequencial", "4", "mensagem", "Digite;quatro" } };
			String[] ls_mensagens = { "Tag <mensagem> inexistente ou seu conteudo e invalido", "Tag <retorno> inexistente ou seu conteudo e invalido",
					"Nao foi possivel retornar a informacao do PIN-Pad" };
			for (int ln_1 = 0; ln_1 < ls_casos.length; ln_1++) {
				// The array is two longer so that servico=coletar comes first, with the case's
				// pairs copied after it in their order.
				String[] ls_pacote = new String[ls_casos[ln_1].length + 2];
				ls_pacote[0] = "servico";
				ls_pacote[1] = "coletar";
				System.arraycopy(ls_casos[ln_1], 0, ls_pacote, 2, ls_casos[ln_1].length);
				lo_resposta = lo_aplicacao.Pedir(ls_pacote);
				assertArrayEquals(new String[] { ls_mensagens[ln_1] }, lo_resposta.mensagem);
				assertEquals("9", lo_resposta.retorno.toString());
			}
		}
	}

	@Test
	void coletarNaEspecificacao1DecifraOBlocoDoPinpad() throws Exception {
		try (DalbeTorClientPrograma lo_programa = ProgramaComPinpad("pinpad.especificacao=1.00");
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// Under specification 1.00 the 14 digits typed must come back unchanged in
			// transacao_informacao.
			lo_aplicacao.Enviar("servico", "coletar", "retorno", "1", "sequencial", "1", "mensagem", "Digite o codigo");
			lo_programa.TeclaDigitar("Digite o codigo", "98765432101234");
			assertEquals("98765432101234", lo_aplicacao.Receber().transacao_informacao);
		}
	}

	@Test
	void semPinpadConfiguradoOsServicosDoPinpadSaoRecusados() throws Exception {
		// The no-argument constructor leaves pinpad_modelo as the configuration has it, so no
		// PIN-pad is set up and coletar is refused.
		try (DalbeTorClientPrograma lo_programa = new DalbeTorClientPrograma();
				DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("servico", "coletar", "retorno", "1", "sequencial", "1", "mensagem",
					"Digite");
			assertArrayEquals(new String[] { "PIN-Pad precisa estar conectado para o uso deste servico" }, lo_resposta.mensagem);
		}
	}

	@Test
	void vendaNoDebitoLeOCartaoPedeASenhaEPedeARetirada() throws Exception {
		try (DalbeTorClientPrograma lo_programa = ProgramaComPinpad(); DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			// The card number is typed at the card prompt and the password at the next one. Before
			// the sale ends, the program asks the application to show the card-removal text
			// through automacao_coleta_mensagem.
			lo_aplicacao.Enviar("servico", "executar", "retorno", "1", "sequencial", "2", "transacao", "Cartao Vender",
					"transacao_tipo_cartao", "Debito", "transacao_valor", "9.90");
			lo_programa.TeclaDigitar("INSIRA OU PASSE O CARTAO", "4111111111111111");
			lo_programa.TeclaDigitar("DIGITE A SENHA", "1234");
			assertArrayEquals(new String[] { "RETIRE O CARTAO" }, lo_aplicacao.Receber().automacao_coleta_mensagem);

			// shown only once the card is out
			lo_aplicacao.Enviar("servico", "mostrar", "retorno", "1", "sequencial", "3", "mensagem", "PDTA");
			// After 3.5 s the mostrar text has still not reached the PIN-pad, which shows the
			// request is held while the card is still in.
			Thread.sleep(3500L);
			assertFalse(lo_programa.SaidaGet().contains("PINPAD: PDTA"));
			// An empty entry answers the removal prompt, which stands for the card being taken
			// out.
			lo_programa.TeclaDigitar("RETIRE O CARTAO", "");

			DalbeTorClientToAutomation lo_video = lo_aplicacao.Receber();
			assertArrayEquals(new String[] { "TRANSACAO APROVADA" }, lo_video.automacao_coleta_mensagem);
			// Echoing the collection's sequencial with automacao_coleta_retorno 0 lets the sale
			// finish. The reply masks the middle digits of the card number: 4111111111111111 keeps
			// its first six digits (411111) and its last four (1111), with six asterisks between
			// them.
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Pedir("automacao_coleta_sequencial", lo_video.automacao_coleta_sequencial.toString(),
					"automacao_coleta_retorno", "0");
			assertEquals("0", lo_resposta.retorno.toString());
			assertEquals("411111******1111", lo_resposta.transacao_cartao_numero);
			// The held mostrar is answered only after the sale's reply, and by then its text is on
			// the PIN-pad.
			lo_resposta = lo_aplicacao.Receber();
			assertEquals("mostrar", lo_resposta.servico);
			assertEquals("1", lo_resposta.retorno.toString());
			assertTrue(lo_programa.SaidaGet().contains("PINPAD: PDTA"));
		}
	}

	@Test
	void retorno9DuranteASenhaAbortaOPinpadECancela() throws Exception {
		try (DalbeTorClientPrograma lo_programa = ProgramaComPinpad(); DalbeTorClientPrograma.Aplicacao lo_aplicacao = lo_programa.Conectar()) {
			lo_aplicacao.Enviar("servico", "executar", "retorno", "1", "sequencial", "2", "transacao", "Cartao Vender",
					"transacao_tipo_cartao", "Debito", "transacao_valor", "9.90");
			lo_programa.TeclaDigitar("INSIRA OU PASSE O CARTAO", "4111111111111111");
			// Waiting for the password prompt makes the abort arrive during password entry rather
			// than before it.
			lo_programa.SaidaAguardar("PINPAD: DIGITE A SENHA");
			lo_aplicacao.Enviar("automacao_coleta_sequencial", "1", "automacao_coleta_retorno", "9");
			// Even after the abort, the program asks for the card to be removed before it sends
			// the sale's reply.
			assertArrayEquals(new String[] { "RETIRE O CARTAO" }, lo_aplicacao.Receber().automacao_coleta_mensagem);
			lo_programa.TeclaDigitar("RETIRE O CARTAO", "");
			DalbeTorClientToAutomation lo_resposta = lo_aplicacao.Receber();
			assertEquals("9", lo_resposta.automacao_coleta_retorno.toString());
			// The aborted sale reports transaction response 78, logs "Senha nao digitada" and
			// carries no NSU.
			assertEquals("78", lo_resposta.automacao_coleta_transacao_resposta);
			assertTrue(lo_programa.SaidaGet().contains("Senha nao digitada"));
			assertNull(lo_resposta.transacao_nsu);
		}
	}
}
