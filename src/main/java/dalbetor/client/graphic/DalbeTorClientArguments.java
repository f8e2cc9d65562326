/*
 * The client's settings: the file named as the program's first argument, else the one shipped
 * with it.
 */
package dalbetor.client.graphic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class DalbeTorClientArguments extends Properties {

	private static final long serialVersionUID = 1L;
	public static final String CONFIGURACAO_PADRAO = "dalbetor-client.properties";

	private final File io_pasta;

	public DalbeTorClientArguments(String as_arquivo) throws IOException {
		if (as_arquivo == null) {
			this.io_pasta = null;
			try (InputStream lo_entrada = DalbeTorClientArguments.class.getResourceAsStream("/" + CONFIGURACAO_PADRAO)) {
				this.load(lo_entrada);
			}
		} else {
			this.io_pasta = new File(as_arquivo).getAbsoluteFile().getParentFile();
			try (Reader lo_entrada = Files.newBufferedReader(new File(as_arquivo).toPath(), StandardCharsets.UTF_8)) {
				this.load(lo_entrada);
			}
		}
	}

	// Null when no application port is set
	public Integer ApplicationPortGet() {
		String ls_porta = this.getProperty("aplicacao.porta");
		return ls_porta == null || ls_porta.isBlank() ? null : Integer.valueOf(ls_porta.trim());
	}

	// A file named by a setting, as a URI: a relative name beside the settings file, else among
	// the shipped resources
	public String ArquivoUriGet(String as_chave) {
		File lo_arquivo = new File(this.getProperty(as_chave));
		if (!lo_arquivo.isAbsolute() && (this.io_pasta != null) && new File(this.io_pasta, lo_arquivo.getPath()).exists()) {
			lo_arquivo = new File(this.io_pasta, lo_arquivo.getPath());
		}
		return lo_arquivo.exists() ? lo_arquivo.toURI().toString()
				: String.valueOf(DalbeTorClientArguments.class.getResource("/" + lo_arquivo.getPath()));
	}
}
