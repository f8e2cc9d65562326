/*
 * The card-number field that the processing window shows while the number is asked for.
 */
package dalbetor.client.graphic.transacao.cartao;

import javax.swing.JTextField;

public class DalbeTorCampoCartaoNumero extends JTextField {

	private static final long serialVersionUID = 1L;

	public DalbeTorCampoCartaoNumero() {
		super(19);
	}
}
