/*
 * A sale split among sub-vendors, each with its items; the server gives back the identifiers of
 * the payment and of the transaction.
 */
package dalbetor.structure.splitpagamento;

import java.math.BigDecimal;

/**
 * Plain holder of a split sale: the caller sets the vendor and sale identifiers and the
 * sub-vendors, and the payment and transaction identifiers are set once known.
 */
public class TransacaoSplitPagamento {

	private String identificadorVendedor;
	private String identificadorVenda;
	/**
	 * The array is stored by reference: neither the setter nor the getter copies or checks it, so
	 * later changes to its elements are seen through this object.
	 */
	private SubVendedorSplitPagamento[] subVendedor;
	private String identificadorPagamento;
	private String identificadorTransacao;

	public void setIdentificadorVendedor(String identificadorVendedor) {
		this.identificadorVendedor = identificadorVendedor;
	}

	public String getIdentificadorVenda() {
		return this.identificadorVenda;
	}

	public void setIdentificadorVenda(String identificadorVenda) {
		this.identificadorVenda = identificadorVenda;
	}

	public SubVendedorSplitPagamento[] getSubVendedor() {
		return this.subVendedor;
	}

	public void setSubVendedor(SubVendedorSplitPagamento[] subVendedor) {
		this.subVendedor = subVendedor;
	}

	public String getIdentificadorPagamento() {
		return this.identificadorPagamento;
	}

	public void setIdentificadorPagamento(String identificadorPagamento) {
		this.identificadorPagamento = identificadorPagamento;
	}

	public String getIdentificadorTransacao() {
		return this.identificadorTransacao;
	}

	public void setIdentificadorTransacao(String identificadorTransacao) {
		this.identificadorTransacao = identificadorTransacao;
	}

	/**
	 * One share of the sale: its identifier, its amount and the items that make it up, each item
	 * carrying its own amount and fee.
	 */
	public static class SubVendedorSplitPagamento {

		private String identificadorSubVendedor;
		/**
		 * BigDecimal keeps the amount exact; no code here compares it with the sum of the items'
		 * amounts.
		 */
		private BigDecimal valorSubVendedor;
		private ItemSubVendedorSplitPagamento[] itemSubVendedor;

		public String getIdentificadorSubVendedor() {
			return this.identificadorSubVendedor;
		}

		public void setIdentificadorSubVendedor(String identificadorSubVendedor) {
			this.identificadorSubVendedor = identificadorSubVendedor;
		}

		public void setValorSubVendedor(BigDecimal valorSubVendedor) {
			this.valorSubVendedor = valorSubVendedor;
		}

		public ItemSubVendedorSplitPagamento[] getItemSubVendedor() {
			return this.itemSubVendedor;
		}

		public void setItemSubVendedor(ItemSubVendedorSplitPagamento[] itemSubVendedor) {
			this.itemSubVendedor = itemSubVendedor;
		}

		/**
		 * An item with its amount and a fee given both as an amount and as a percentage; every
		 * setter stores the value as given, null included.
		 */
		public static class ItemSubVendedorSplitPagamento {

			private String identificadorItem;
			private String descricaoItem;
			private BigDecimal valorItem;
			private BigDecimal valorTaxaItem;
			/**
			 * Kept apart from valorTaxaItem; neither fee value is derived from the other here.
			 */
			private BigDecimal porcentagemTaxaItem;

			public void setIdentificadorItem(String identificadorItem) {
				this.identificadorItem = identificadorItem;
			}

			public void setDescricaoItem(String descricaoItem) {
				this.descricaoItem = descricaoItem;
			}

			public void setValorItem(BigDecimal valorItem) {
				this.valorItem = valorItem;
			}

			public void setValorTaxaItem(BigDecimal valorTaxaItem) {
				this.valorTaxaItem = valorTaxaItem;
			}

			public void setPorcentagemTaxaItem(BigDecimal porcentagemTaxaItem) {
				this.porcentagemTaxaItem = porcentagemTaxaItem;
			}
		}
	}
}
