/*
 * Stand-in for the maker's outside library (lib.type.VBITypes): converters between text and the
 * value types of the link, found by the canonical name of the value's class.
 */
package lib.type;

import java.util.Map;

public abstract class VBITypes {

	public static final Map<String, Class<? extends VBITypes>> PRIMITIVE_OBJECTS = Map.of(
			String.class.getCanonicalName(), Texto.class,
			VeSInteger.class.getCanonicalName(), Inteiro.class,
			VeSDecimal.class.getCanonicalName(), Decimal.class,
			VBIDatetime.class.getCanonicalName(), Data.class);

	protected Object io_valor;

	// Fills the value from text; as_padrao is a format pattern where the type has one
	public abstract void ValueSet(String as_valor, String as_padrao);

	public Object ValueGet() {
		return this.io_valor;
	}

	public static class Texto extends VBITypes {
		@Override
		public void ValueSet(String as_valor, String as_padrao) {
			this.io_valor = as_valor;
		}
	}

	public static class Inteiro extends VBITypes {
		@Override
		public void ValueSet(String as_valor, String as_padrao) {
			try {
				this.io_valor = new VeSInteger(Long.parseLong(as_valor.trim()));
			} catch (NumberFormatException ex) {
				throw new VeSException("Numero invalido: " + as_valor, ex);
			}
		}
	}

	public static class Decimal extends VBITypes {
		@Override
		public void ValueSet(String as_valor, String as_padrao) {
			try {
				this.io_valor = new VeSDecimal(as_valor.trim());
			} catch (NumberFormatException ex) {
				throw new VeSException("Valor invalido: " + as_valor, ex);
			}
		}
	}

	public static class Data extends VBITypes {
		@Override
		public void ValueSet(String as_valor, String as_padrao) {
			this.io_valor = new VBIDatetime(as_valor.trim(), as_padrao);
		}
	}
}
