/*
 * One network of the shop configuration, with the chip tables that its PIN-pad loads.
 */
package dalbetor.structure;

import lib.type.VBIDatetime;
import lib.type.VeSInteger;

public class DalbeTorValorLojaRedeConfiguracao {

	public String is_rede;
	public Chip[] io_chip;
	public Configuracao io_configuracao = new Configuracao();
	public String[] is_parametros_AID;
	public String[] is_chaves_publicas;
	public String[] is_certificados_revogados;

	public static class Chip {
		public String is_tags_mandatory;
		public String is_tags_optional;
	}

	public static class Configuracao {
		public VBIDatetime id_tabela_versao;
		public VeSInteger in_emv_identificacao;
	}
}
