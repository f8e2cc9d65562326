/*
 * The client's PIN-pad: the services that the commercial application asks of it (collect, ask,
 * show) built on the device's calls.
 */
package dalbetor.client.device;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.security.VBISecurityException;

public class DalbeTorPinpad extends VeSPinpadCompartilhado {

	public final String is_pinpad_especificacao_versao;
	private final String is_mensagem_ociosa;

	public DalbeTorPinpad(String as_especificacao_versao, byte[] ah_chave_mestra, String as_mensagem_ociosa) {
		super(as_especificacao_versao, ah_chave_mestra);
		this.is_pinpad_especificacao_versao = this.PP_GetInfo();
		this.is_mensagem_ociosa = as_mensagem_ociosa;
	}

	public String IdleMessageGet() {
		return this.is_mensagem_ociosa;
	}

	public boolean CartaoRemoverVerificar() {
		return this.PP_CardInserted();
	}

	// Specification 1: the digits typed leave the PIN-pad enciphered with the card number
	public byte[] ServicoColetar(String as_mensagem, String as_cartao, byte[] ah_working_key_crypt)
			throws VeSPinpadCompartilhadoException, VBISecurityException {
		this.PP_Display(as_mensagem);
		String ls_digitos = this.PP_GetKeys(60);
		if ((ls_digitos == null) || !ls_digitos.matches("[0-9]*")) {
			throw new VeSPinpadCompartilhadoException("Digitacao cancelada ou invalida");
		}
		return this.PP_EncryptBuffer(ls_digitos, as_cartao, ah_working_key_crypt);
	}

	// Specification 2 and up: the digits in clear, asked again until between an_minimo and
	// an_maximo of them (0 for no bound); null when none come within an_timeout seconds
	public String servicoColetar(String as_mensagem, int an_minimo, int an_maximo, int an_timeout)
			throws VeSPinpadCompartilhadoException {
		long ln_fim = System.currentTimeMillis() + an_timeout * 1000L;
		for (int ln_restante = an_timeout; ln_restante > 0; ln_restante = (int) ((ln_fim - System.currentTimeMillis()) / 1000L)) {
			this.PP_Display(as_mensagem);
			String ls_digitos = this.PP_GetKeys(ln_restante);
			if (ls_digitos == null) {
				return null;
			}
			if (ls_digitos.matches("[0-9]*") && (ls_digitos.length() >= an_minimo)
					&& ((an_maximo <= 0) || (ls_digitos.length() <= an_maximo))) {
				return ls_digitos;
			}
		}
		return null;
	}

	// "Question+Option 1,Option 2": the option whose number is typed, or null when none is
	public Object ServicoPerguntar(String as_mensagem) throws VeSPinpadCompartilhadoException {
		String[] ls_partes = as_mensagem.split("\\+");
		String[] ls_opcoes = ls_partes[1].split(",");
		StringBuilder ls_tela = new StringBuilder(ls_partes[0].trim());
		for (int ln_1 = 0; ln_1 < ls_opcoes.length; ln_1++) {
			ls_tela.append(' ').append(ln_1 + 1).append('-').append(ls_opcoes[ln_1].trim());
		}
		this.PP_Display(ls_tela.toString());
		String ls_tecla = this.PP_GetKeys(60);
		try {
			return ls_opcoes[Integer.parseInt(ls_tecla) - 1].trim();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	public void ServicoMostrar(String as_mensagem) throws VeSPinpadCompartilhadoException {
		this.PP_Display(as_mensagem);
	}
}
