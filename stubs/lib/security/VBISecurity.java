/*
 * Stand-in for the maker's outside library (lib.security.VBISecurity): Triple DES over
 * javax.crypto with a 16 or 24 byte key.
 */
package lib.security;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class VBISecurity {

	public enum CIPHER_MODE {
		ECB
	}

	public enum PADDING {
		NoPadding
	}

	private VBISecurity() {
	}

	public static byte[] TripleDESEncrypt(byte[] ah_chave, byte[] ah_dados, CIPHER_MODE ao_modo, PADDING ao_padding)
			throws VBISecurityException {
		return TripleDES(Cipher.ENCRYPT_MODE, ah_chave, ah_dados, ao_modo, ao_padding);
	}

	public static byte[] TripleDESDecrypt(byte[] ah_chave, byte[] ah_dados, CIPHER_MODE ao_modo, PADDING ao_padding)
			throws VBISecurityException {
		return TripleDES(Cipher.DECRYPT_MODE, ah_chave, ah_dados, ao_modo, ao_padding);
	}

	private static byte[] TripleDES(int an_operacao, byte[] ah_chave, byte[] ah_dados, CIPHER_MODE ao_modo,
			PADDING ao_padding) throws VBISecurityException {
		try {
			// A 16 byte key is used as K1 K2 K1
			byte[] lh_chave = ah_chave.length == 16 ? Arrays.copyOf(ah_chave, 24) : ah_chave;
			if (ah_chave.length == 16) {
				System.arraycopy(ah_chave, 0, lh_chave, 16, 8);
			}
			Cipher lo_cipher = Cipher.getInstance("DESede/" + ao_modo + "/" + ao_padding);
			lo_cipher.init(an_operacao, new SecretKeySpec(lh_chave, "DESede"));
			return lo_cipher.doFinal(ah_dados);
		} catch (Exception ex) {
			throw new VBISecurityException(ex.getMessage(), ex);
		}
	}
}
