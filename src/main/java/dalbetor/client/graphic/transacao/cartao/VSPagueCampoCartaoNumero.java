/*
 * The card-number field under its former name; DalbeTorCampoCartaoNumero is the one in use.
 */
package dalbetor.client.graphic.transacao.cartao;

public class VSPagueCampoCartaoNumero extends DalbeTorCampoCartaoNumero {

	private static final long serialVersionUID = 1L;
}
