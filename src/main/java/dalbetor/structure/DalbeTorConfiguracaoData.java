/*
 * The shop configuration: its layout, one parameter set per network and the reconciliation rates.
 */
package dalbetor.structure;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

public class DalbeTorConfiguracaoData {

	public int in_layout;
	public DalbeTorConfiguracaoParametro[] io_cfg_parametro;
	public Conciliacao[] io_cfg_conciliacao;

	public int getLayout() {
		return this.in_layout;
	}

	public static class Conciliacao {
		public VeSDecimal in_taxa_percentual;
		public String is_rede;
		public VeSInteger in_banco;
		public String is_tipo_cartao;
		public String is_administrador;
		public String is_pagamento;
		public String is_financiado;
		public VeSInteger in_parcela;
		public String is_produto;
		public String is_concessionaria;
	}
}
