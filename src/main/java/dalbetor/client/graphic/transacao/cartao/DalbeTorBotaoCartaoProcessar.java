/*
 * The card step of a transaction: the PIN entry on the PIN-pad runs on a thread of its own, kept
 * in io_th_password while it runs, so that an abort from the application can reach it.
 */
package dalbetor.client.graphic.transacao.cartao;

import org.slf4j.LoggerFactory;

import dalbetor.client.device.DalbeTorPinpad;

public final class DalbeTorBotaoCartaoProcessar {

	public static volatile Thread io_th_password;

	private DalbeTorBotaoCartaoProcessar() {
	}

	// The PIN block of the card, or null when the PIN was not typed or the entry was aborted
	public static byte[] SenhaColetar(DalbeTorPinpad ao_pinpad, String as_cartao, byte[] ah_working_key_crypt)
			throws InterruptedException {
		byte[][] lh_senha = new byte[1][];
		Thread lo_thd_senha = new Thread(() -> {
			try {
				lh_senha[0] = ao_pinpad.ServicoColetar("DIGITE A SENHA", as_cartao, ah_working_key_crypt);
			} catch (Exception ex) {
				LoggerFactory.getLogger(DalbeTorBotaoCartaoProcessar.class).info("Senha nao digitada: {}", ex.getMessage());
			}
		}, "PINPAD.Senha");
		io_th_password = lo_thd_senha;
		lo_thd_senha.start();
		try {
			lo_thd_senha.join();
		} catch (InterruptedException ex) {
			// Aborted: the PIN entry ends before anything else is asked of the PIN-pad
			ao_pinpad.PP_Abort(1);
			lo_thd_senha.join();
			throw ex;
		} finally {
			io_th_password = null;
		}
		return lh_senha[0];
	}
}
