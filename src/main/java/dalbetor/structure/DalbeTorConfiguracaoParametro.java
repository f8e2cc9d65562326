/*
 * The parameters of one network in the shop configuration: the network, the transaction types
 * with their flows, and the products.
 */
package dalbetor.structure;

public class DalbeTorConfiguracaoParametro {

	public DalbeTorValorLojaRedeConfiguracao io_valor_loja_rede;
	public Bits[] io_valor_loja_bits;
	public DalbeTorValorLojaParametroConfiguracao[] io_valor_loja_parametro;

	// A transaction type is enabled when it has flows
	public static class Bits {
		public String is_tipo_transacao;
		public String[] io_fluxos;
	}
}
