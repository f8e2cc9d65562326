/*
 * The wire form of a packet, read and written.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import lib.type.VeSException;

class DalbeTorClientToAutomationTest {

	@Test
	void pacoteLidoEEscritoComListasQuebrasNumerosValoresEDatas() {
		// Holds a list with a quoted ; inside one item, a decimal, a date, a receipt value with
		// CRLF and quotes of its own, and an unknown tag.
		String ls_pacote = "servico=\"executar\"\r\nsequencial=\"12\"\r\ntransacao=\"Cartao Vender\";\"x;\"\r\n"
				+ "transacao_valor=\"10.50\"\r\ntransacao_data=\"01/02/2026 10:20:30\"\r\n"
				+ "transacao_comprovante_1via=\"linha 1\r\nlinha \"2\"\"\r\ntag_desconhecida=\"1\"";
		DalbeTorClientToAutomation lo_pacote = new DalbeTorClientToAutomation(ls_pacote);
		assertEquals("executar", lo_pacote.servico);
		assertEquals(12L, lo_pacote.sequencial.longValue());
		// Only the ";" between quoted items splits the list; the one inside "x;" stays part of the
		// item.
		assertArrayEquals(new String[] { "Cartao Vender", "x;" }, lo_pacote.transacao);
		assertEquals("10.50", lo_pacote.transacao_valor.toString());
		assertEquals("linha 1\r\nlinha \"2\"", lo_pacote.transacao_comprovante_1via);
		// Tags absent from the text read as null.
		assertNull(lo_pacote.retorno);
		// Written with LF between lines, and read back the same from lines ended by LF alone
		String ls_escrito = "servico=\"executar\"\nsequencial=\"12\"\ntransacao=\"Cartao Vender\";\"x;\"\n"
				+ "transacao_valor=\"10.50\"\ntransacao_data=\"01/02/2026 10:20:30\"\n"
				+ "transacao_comprovante_1via=\"linha 1\r\nlinha \"2\"\"";
		// On writing, the unknown tag is dropped and lines between tags end with LF, while the
		// receipt value keeps its CRLF.
		assertEquals(ls_escrito, lo_pacote.toString());
		assertEquals(ls_escrito, new DalbeTorClientToAutomation(ls_escrito).toString());

		DalbeTorClientToAutomation lo_coleta = new DalbeTorClientToAutomation("servico=\"iniciar\"\r\nautomacao_coleta_retorno=\"9\"");
		// Clearing the collection tags leaves only the other tags in the written text.
		lo_coleta.TagAutomacaoColetaLimpar();
		assertEquals("servico=\"iniciar\"", lo_coleta.toString());
	}

	@Test
	void textoQueNaoEhPacoteLevantaVeSException() {
		// Rejected: an unclosed quote, text without the tag="value" form, a sequence that is not a
		// number and a date that cannot be read.
		assertThrows(VeSException.class, () -> new DalbeTorClientToAutomation("servico=\"inici"));
		assertThrows(VeSException.class, () -> new DalbeTorClientToAutomation("isto nao e um pacote"));
		assertThrows(VeSException.class, () -> new DalbeTorClientToAutomation("sequencial=\"doze\""));
		assertThrows(VeSException.class, () -> new DalbeTorClientToAutomation("transacao_data=\"ontem\""));
	}
}
