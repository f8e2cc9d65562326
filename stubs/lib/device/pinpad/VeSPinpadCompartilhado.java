/*
 * Stand-in for the PIN-pad device, which cannot be had here: a PIN-pad on the program's console.
 * Its display is printed to standard output as "PINPAD: text"; its keys are the lines read from
 * standard input, each wait bounded by its time-out and ended at once by PP_Abort. A card is read
 * as a typed card number and stays inserted until PP_RemoveCard. Digits that must leave it
 * protected are enciphered with the working key, which it recovers with its own master key.
 */
package lib.device.pinpad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.VeSUtil;
import lib.security.VBISecurity;
import lib.security.VBISecurityException;
import lib.type.VeSException;

public class VeSPinpadCompartilhado {

	// The networks whose tables it keeps, by EMV identification
	public static final String[] REDES = { "Cielo", "RedecardL0104", "Getnet", "Stone" };

	// Lines typed on the console, read by one thread for every PIN-pad
	private static final LinkedBlockingQueue<String> io_teclas = new LinkedBlockingQueue<>();
	private static Thread io_thd_teclado;

	private final String is_especificacao_versao;
	private final byte[] ih_chave_mestra;
	private volatile boolean ib_aberto = false;
	private volatile boolean ib_cartao_inserido = false;
	private volatile boolean ib_aguardando = false;
	private volatile boolean ib_abortar = false;

	public VeSPinpadCompartilhado(String as_especificacao_versao, byte[] ah_chave_mestra) {
		this.is_especificacao_versao = as_especificacao_versao;
		this.ih_chave_mestra = ah_chave_mestra;
	}

	public String PP_GetInfo() {
		return this.is_especificacao_versao;
	}

	public synchronized void PP_Open() throws VeSPinpadCompartilhadoException {
		synchronized (VeSPinpadCompartilhado.class) {
			if (io_thd_teclado == null) {
				io_thd_teclado = new Thread(() -> {
					try (BufferedReader lo_teclado = new BufferedReader(new InputStreamReader(System.in))) {
						for (String ls_linha; (ls_linha = lo_teclado.readLine()) != null;) {
							io_teclas.add(ls_linha);
						}
					} catch (IOException ex) {
						io_thd_teclado = null;
					}
				}, "PINPAD.Teclado");
				io_thd_teclado.setDaemon(true);
				io_thd_teclado.start();
			}
		}
		this.ib_aberto = true;
	}

	public synchronized void PP_Close() throws VeSPinpadCompartilhadoException {
		this.AbertoVerificar();
		this.ib_aberto = false;
	}

	public boolean Connected() {
		return this.ib_aberto;
	}

	public void PP_Display(String as_mensagem) throws VeSPinpadCompartilhadoException {
		this.AbertoVerificar();
		System.out.println("PINPAD: " + as_mensagem.replace('\n', ' '));
		System.out.flush();
	}

	// The next line typed within an_timeout seconds; null on time-out or abort
	public String PP_GetKeys(int an_timeout) throws VeSPinpadCompartilhadoException {
		this.AbertoVerificar();
		this.ib_aguardando = true;
		try {
			for (long ln_fim = System.currentTimeMillis() + an_timeout * 1000L; System.currentTimeMillis() < ln_fim;) {
				String ls_linha = io_teclas.poll(100L, TimeUnit.MILLISECONDS);
				if (this.ib_abortar) {
					return null;
				}
				if (ls_linha != null) {
					return ls_linha.trim();
				}
			}
			return null;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			this.ib_aguardando = false;
			this.ib_abortar = false;
		}
	}

	// Reads a card, typed as its number; the card stays inserted
	public String PP_GetCard(int an_timeout) throws VeSPinpadCompartilhadoException {
		this.PP_Display("INSIRA OU PASSE O CARTAO");
		String ls_cartao = this.PP_GetKeys(an_timeout);
		this.ib_cartao_inserido = (ls_cartao != null) && !ls_cartao.isEmpty();
		return this.ib_cartao_inserido ? ls_cartao : null;
	}

	public boolean PP_CardInserted() {
		return this.ib_cartao_inserido;
	}

	// Waits for Enter, the card taken out
	public void PP_RemoveCard() throws VeSPinpadCompartilhadoException {
		this.PP_Display("RETIRE O CARTAO");
		while (this.ib_cartao_inserido && (this.PP_GetKeys(60) == null) && !Thread.currentThread().isInterrupted()) {
			this.PP_Display("RETIRE O CARTAO");
		}
		this.ib_cartao_inserido = false;
	}

	// Ends the wait for keys in progress
	public void PP_Abort(int an_motivo) {
		this.ib_abortar = this.ib_aguardando;
	}

	// The digits in a block of 8 bytes (first byte their count, then the digits, padded with F),
	// XORed with the card-number block and enciphered with 3DES ECB under the working key
	public byte[] PP_EncryptBuffer(String as_digitos, String as_cartao, byte[] ah_working_key_crypt)
			throws VBISecurityException {
		if (as_digitos.length() > 14) {
			throw new VeSException("No maximo 14 digitos");
		}
		byte[] lh_working_key = VBISecurity.TripleDESDecrypt(this.ih_chave_mestra, ah_working_key_crypt,
				VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding);
		String ls_cartao = as_cartao.substring(0, as_cartao.length() - 1);
		ls_cartao = ls_cartao.substring(Math.max(ls_cartao.length() - 12, 0));
		byte[] lh_cartao = VeSUtil.HexaToByte(("0000000000000000" + ls_cartao).substring(ls_cartao.length()));
		byte[] lh_bloco = VeSUtil.HexaToByte((String.format("%02X", as_digitos.length()) + as_digitos + "FFFFFFFFFFFFFF").substring(0, 16));
		for (int ln_1 = 0; ln_1 < lh_bloco.length; ln_1++) {
			lh_bloco[ln_1] ^= lh_cartao[ln_1];
		}
		return VBISecurity.TripleDESEncrypt(lh_working_key, lh_bloco, VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding);
	}

	private void AbertoVerificar() throws VeSPinpadCompartilhadoException {
		if (!this.ib_aberto) {
			throw new VeSPinpadCompartilhadoException("PIN-Pad fechado");
		}
	}

	public static class VeSPinpadCompartilhadoException extends Exception {
		private static final long serialVersionUID = 1L;

		public VeSPinpadCompartilhadoException(String as_mensagem) {
			super(as_mensagem);
		}
	}
}
