/*
 * Test helper: the program started as a user starts it, in a process of its own, with the shipped
 * settings pointed at a free port and a fresh client log; its output gathered, its console fed.
 */
package dalbetor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.UnaryOperator;

import dalbetor.automation.DalbeTorClientAutomationInteraction;
import dalbetor.automation.DalbeTorClientToAutomation;

/**
 * Each instance owns a temp folder, a child JVM and its port; close ends the process forcibly, so
 * tests hold it in try-with-resources.
 */
public class DalbeTorClientPrograma implements AutoCloseable {

	/**
	 * Holds client.properties, loja.xml, the client log log.txt and the merged output saida.txt.
	 */
	private final File io_pasta;
	private final Process io_processo;
	/**
	 * Found by opening a ServerSocket on port 0 and reading the port it got; that socket is closed
	 * before the child starts.
	 */
	private final int in_porta;

	// ao_loja rewrites the shipped shop configuration; as_ajustes are "setting=value"
	public DalbeTorClientPrograma(UnaryOperator<String> ao_loja, String... as_ajustes) throws Exception {
		this.io_pasta = Files.createTempDirectory("dalbetor").toFile();
		Properties lo_configuracao = new Properties();
		// The shipped properties and loja.xml are read from the test class path, so they must be
		// on it.
		try (InputStream lo_entrada = DalbeTorClientPrograma.class.getResourceAsStream("/dalbetor-client.properties")) {
			lo_configuracao.load(lo_entrada);
		}
		try (ServerSocket lo_livre = new ServerSocket(0)) {
			this.in_porta = lo_livre.getLocalPort();
		}
		// These two are set before the adjustments, so an as_ajustes entry for aplicacao.porta or
		// cliente.log overrides them.
		lo_configuracao.setProperty("aplicacao.porta", String.valueOf(this.in_porta));
		lo_configuracao.setProperty("cliente.log", new File(this.io_pasta, "log.txt").getPath());
		for (String ls_ajuste : as_ajustes) {
			// Split at the first = only, so "a=b=c" sets a to "b=c"; an entry with no = throws
			// ArrayIndexOutOfBoundsException.
			lo_configuracao.setProperty(ls_ajuste.split("=", 2)[0], ls_ajuste.split("=", 2)[1]);
		}
		try (InputStream lo_entrada = DalbeTorClientPrograma.class.getResourceAsStream("/loja.xml")) {
			Files.writeString(new File(this.io_pasta, "loja.xml").toPath(),
					ao_loja.apply(new String(lo_entrada.readAllBytes(), StandardCharsets.UTF_8)));
		}
		File lo_settings = new File(this.io_pasta, "client.properties");
		try (OutputStream lo_saida = Files.newOutputStream(lo_settings.toPath())) {
			lo_configuracao.store(lo_saida, null);
		}
		// Same JVM and class path as the test, with the settings file as the one argument; stderr
		// is merged into stdout and both go to saida.txt.
		this.io_processo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "dalbetor.client.graphic.DalbeTorClient", lo_settings.getPath())
				.redirectErrorStream(true).redirectOutput(new File(this.io_pasta, "saida.txt")).start();
		// The constructor returns only after the child prints this, so tests connect only once the
		// program reports it is waiting; otherwise SaidaAguardar throws AssertionError.
		this.SaidaAguardar("aguardando a aplicacao comercial");
	}

	public DalbeTorClientPrograma(String... as_ajustes) throws Exception {
		// Runs with loja.xml unchanged.
		this(ls_loja -> ls_loja, as_ajustes);
	}

	public String SaidaGet() throws IOException {
		// Rereads the whole file on every call.
		return Files.readString(new File(this.io_pasta, "saida.txt").toPath());
	}

	// Waits up to 20 s for the text in the program's output
	public void SaidaAguardar(String as_texto) throws Exception {
		// Polls every 50 ms and fails at once if the process has died; the error carries the full
		// output.
		for (long ln_fim = System.currentTimeMillis() + 20000L; !this.SaidaGet().contains(as_texto);) {
			if ((System.currentTimeMillis() > ln_fim) || !this.io_processo.isAlive()) {
				throw new AssertionError("Sem \"" + as_texto + "\" na saida:\n" + this.SaidaGet());
			}
			Thread.sleep(50L);
		}
	}

	// A line typed on the console PIN-pad once it shows as_tela
	public void TeclaDigitar(String as_tela, String as_linha) throws Exception {
		// Waits for the PINPAD prompt first so the line is not typed early; it is encoded in the
		// platform default charset.
		this.SaidaAguardar("PINPAD: " + as_tela);
		this.io_processo.getOutputStream().write((as_linha + "\n").getBytes());
		this.io_processo.getOutputStream().flush();
	}

	public Aplicacao Conectar() throws IOException {
		return new Aplicacao(new Socket("127.0.0.1", this.in_porta));
	}

	@Override
	public void close() {
		this.io_processo.destroyForcibly();
	}

	// The commercial application's side of the link
	public static class Aplicacao implements AutoCloseable {

		private final Socket io_socket;
		/**
		 * Text read past one packet's terminator stays here for the next Receber.
		 */
		private final StringBuilder is_recebido = new StringBuilder();

		Aplicacao(Socket ao_socket) throws IOException {
			this.io_socket = ao_socket;
			// Reads block at most 30 s, then throw SocketTimeoutException.
			this.io_socket.setSoTimeout(30000);
		}

		public void TextoEnviar(String as_texto) throws IOException {
			this.io_socket.getOutputStream().write(as_texto.getBytes(StandardCharsets.UTF_8));
		}

		// Tag and value pairs, as one packet
		public void Enviar(String... as_tags) throws IOException {
			StringBuilder ls_pacote = new StringBuilder();
			// as_tags alternates tag and value, and an odd count throws
			// ArrayIndexOutOfBoundsException at the last tag; values are wrapped in quotes without
			// escaping.
			for (int ln_1 = 0; ln_1 < as_tags.length; ln_1 += 2) {
				ls_pacote.append(as_tags[ln_1]).append("=\"").append(as_tags[ln_1 + 1]).append("\"\r\n");
			}
			this.TextoEnviar(ls_pacote + DalbeTorClientAutomationInteraction.SEQUENCE_FINAL);
		}

		public DalbeTorClientToAutomation Receber() throws IOException {
			byte[] lh_buffer = new byte[65536];
			int ln_fim;
			// Reads until the buffer holds a terminator, so a packet split across reads is joined,
			// and a second packet arriving in the same read is kept.
			while ((ln_fim = this.is_recebido.indexOf(DalbeTorClientAutomationInteraction.SEQUENCE_FINAL)) < 0) {
				int ln_lidos = this.io_socket.getInputStream().read(lh_buffer);
				if (ln_lidos < 0) {
					throw new IOException("Conexao encerrada");
				}
				this.is_recebido.append(new String(lh_buffer, 0, ln_lidos, StandardCharsets.UTF_8));
			}
			String ls_pacote = this.is_recebido.substring(0, ln_fim);
			// Removes the packet and its terminator, keeping whatever follows.
			this.is_recebido.delete(0, ln_fim + DalbeTorClientAutomationInteraction.SEQUENCE_FINAL.length());
			return new DalbeTorClientToAutomation(ls_pacote);
		}

		public DalbeTorClientToAutomation Pedir(String... as_tags) throws IOException {
			this.Enviar(as_tags);
			return this.Receber();
		}

		// True when nothing arrives within an_ms
		public boolean SilencioVerificar(int an_ms) throws IOException {
			// The shorter timeout covers only this call, and finally restores 30 s however it
			// ends; a packet that does arrive is consumed and dropped.
			this.io_socket.setSoTimeout(an_ms);
			try {
				this.Receber();
				return false;
			} catch (java.net.SocketTimeoutException ex) {
				return true;
			} finally {
				this.io_socket.setSoTimeout(30000);
			}
		}

		@Override
		public void close() throws IOException {
			this.io_socket.close();
		}
	}
}
