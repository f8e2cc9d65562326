/*
 * The client log: one line a two-leg transaction approved by the server, "sequence;NSU;state",
 * kept in a file so that a transaction waiting for its confirmation or undo is found again after
 * the connection or the program is restarted.
 */
package dalbetor.client.graphic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.file.VBIFile;

public class VSPagueClientLog {

	public static final String ESTADO_PENDENTE = "Pendente";

	private final Path io_arquivo;
	private final Map<Long, Transacao> io_transacoes = new LinkedHashMap<>();

	public static class Transacao {
		private final long in_sequencial_client;
		private final long in_nsu;
		private String is_estado;

		Transacao(long an_sequencial_client, long an_nsu, String as_estado) {
			this.in_sequencial_client = an_sequencial_client;
			this.in_nsu = an_nsu;
			this.is_estado = as_estado;
		}

		public long getSequencialClient() {
			return this.in_sequencial_client;
		}

		public long getNsu() {
			return this.in_nsu;
		}
	}

	public VSPagueClientLog(String as_arquivo) throws VBIFile.VBIFileInputOutputException {
		this.io_arquivo = Path.of(as_arquivo);
		try {
			if (Files.exists(this.io_arquivo)) {
				for (String ls_linha : Files.readAllLines(this.io_arquivo)) {
					String[] ls_campos = ls_linha.split(";");
					this.io_transacoes.put(Long.valueOf(ls_campos[0]),
							new Transacao(Long.parseLong(ls_campos[0]), Long.parseLong(ls_campos[1]), ls_campos[2]));
				}
			}
		} catch (IOException | RuntimeException ex) {
			throw new VBIFile.VBIFileInputOutputException("Log do client ilegivel: " + as_arquivo, ex);
		}
	}

	// The record of the sequence while it still waits for its confirmation or undo, else null
	public synchronized Transacao findBySequencialClientPending(long an_sequencial_client) {
		Transacao lo_transacao = this.io_transacoes.get(an_sequencial_client);
		return (lo_transacao != null) && ESTADO_PENDENTE.equals(lo_transacao.is_estado) ? lo_transacao : null;
	}

	public synchronized List<Transacao> PendentesGet() {
		List<Transacao> lo_pendentes = new ArrayList<>();
		for (Transacao lo_transacao : this.io_transacoes.values()) {
			if (ESTADO_PENDENTE.equals(lo_transacao.is_estado)) {
				lo_pendentes.add(lo_transacao);
			}
		}
		return lo_pendentes;
	}

	// A new record replaces an older one of the same sequence
	public synchronized void PendenteGravar(long an_sequencial_client, long an_nsu)
			throws VBIFile.VBIFileInputOutputException {
		this.io_transacoes.put(an_sequencial_client, new Transacao(an_sequencial_client, an_nsu, ESTADO_PENDENTE));
		this.ArquivoGravar();
	}

	// as_estado tells how it was settled ("Confirmar" or "Desfazer")
	public synchronized void PendenteResolver(long an_sequencial_client, String as_estado)
			throws VBIFile.VBIFileInputOutputException {
		this.io_transacoes.get(an_sequencial_client).is_estado = as_estado;
		this.ArquivoGravar();
	}

	private void ArquivoGravar() throws VBIFile.VBIFileInputOutputException {
		List<String> ls_linhas = new ArrayList<>();
		for (Transacao lo_transacao : this.io_transacoes.values()) {
			ls_linhas.add(lo_transacao.in_sequencial_client + ";" + lo_transacao.in_nsu + ";" + lo_transacao.is_estado);
		}
		try {
			Files.write(this.io_arquivo, ls_linhas);
		} catch (IOException ex) {
			throw new VBIFile.VBIFileInputOutputException("Falha ao gravar o log do client: " + this.io_arquivo, ex);
		}
	}
}
