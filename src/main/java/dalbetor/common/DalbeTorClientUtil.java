/*
 * Names and codes shared by the client and the commercial application: the services of the link,
 * the return codes, the transaction, card-type and payment names (with their accents; the
 * application sends them without) and the networks.
 */
package dalbetor.common;

import java.util.List;
import java.util.Map;

import lib.type.VeSInteger;

/**
 * Holds only constants; the private constructor keeps the class from being instantiated. The
 * service names map to themselves in SERVICO_CLIENT_GRUPO, so a lookup both tests a name and
 * returns the shared constant. Return codes run from 0 to 9 as VeSInteger and are compared with
 * compareTo, so any equal value matches. The transaction manager picks card collection by the
 * "Cartão " prefix of the type names, asks for the PIN by TRANSACAO_CARTAO_TIPO_DEBITO, and finds
 * a pending second leg by TRANSACAO_RESPOSTA_OK_GRUPO. The maps and list come from Map.of and
 * List.of: they cannot be changed, and a duplicate key or a null fails class initialisation.
 */
public final class DalbeTorClientUtil {

	private DalbeTorClientUtil() {
	}

	public static final String SERVICO_CLIENT_INICIAR = "iniciar";
	public static final String SERVICO_CLIENT_ATIVAR = "ativar";
	public static final String SERVICO_CLIENT_CONSULTAR = "consultar";
	public static final String SERVICO_CLIENT_EXECUTAR = "executar";
	public static final String SERVICO_CLIENT_DESATIVAR = "desativar";
	public static final String SERVICO_CLIENT_FINALIZAR = "finalizar";
	public static final String SERVICO_CLIENT_COLETAR = "coletar";
	public static final String SERVICO_CLIENT_PERGUNTAR = "perguntar";
	public static final String SERVICO_CLIENT_MOSTRAR = "mostrar";
	// Keyed by the lower-case service name
	public static final Map<String, String> SERVICO_CLIENT_GRUPO = Map.of(SERVICO_CLIENT_INICIAR, SERVICO_CLIENT_INICIAR,
			SERVICO_CLIENT_ATIVAR, SERVICO_CLIENT_ATIVAR, SERVICO_CLIENT_CONSULTAR, SERVICO_CLIENT_CONSULTAR,
			SERVICO_CLIENT_EXECUTAR, SERVICO_CLIENT_EXECUTAR, SERVICO_CLIENT_DESATIVAR, SERVICO_CLIENT_DESATIVAR,
			SERVICO_CLIENT_FINALIZAR, SERVICO_CLIENT_FINALIZAR, SERVICO_CLIENT_COLETAR, SERVICO_CLIENT_COLETAR,
			SERVICO_CLIENT_PERGUNTAR, SERVICO_CLIENT_PERGUNTAR, SERVICO_CLIENT_MOSTRAR, SERVICO_CLIENT_MOSTRAR);

	/**
	 * Code 0 is the only return that RespostaConsistir lets continue, and PerguntaGet puts it into
	 * every prompt.
	 */
	public static final VeSInteger RETURN_CODE_SUCESS_CONFIRMATION = new VeSInteger(0L);
	/**
	 * Answers the pending-administration request, both when nothing was pending and after the undo
	 * loop.
	 */
	public static final VeSInteger RETURN_CODE_SUCESS_NOT_CONFIRMATION = new VeSInteger(1L);
	public static final VeSInteger RETURN_CODE_ERROR_CLIENT_TO_SERVER = new VeSInteger(2L);
	public static final VeSInteger RETURN_CODE_ERROR_CLIENT_CANCEL = new VeSInteger(3L);
	public static final VeSInteger RETURN_CODE_ERROR_INVALID_PARAMETERS = new VeSInteger(4L);
	public static final VeSInteger RETURN_CODE_ERROR_SERVER_TO_ACQUIRER = new VeSInteger(5L);
	public static final VeSInteger RETURN_CODE_ERROR_INVALID_SEQUENCE = new VeSInteger(6L);
	public static final VeSInteger RETURN_CODE_ERROR_OPERATOR_CANCEL = new VeSInteger(7L);
	public static final VeSInteger RETURN_CODE_ERROR_TIMEOUT = new VeSInteger(8L);
	public static final VeSInteger RETURN_CODE_ERROR_INDEFINED = new VeSInteger(9L);

	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR = "Administração Cancelar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CANCELAR = "Administração Cartão Cancelar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR = "Administração Cartão Consultar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CLIENT_ATIVAR = "Administração Client Ativar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CLIENT_DESATIVAR = "Administração Client Desativar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_CONSULTAR = "Administração Consultar";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO = "Administração Extrato";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL = "Administração Extrato Geral";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_CARTAO = "Administração Manutenção Cartão";
	/**
	 * Compared with equals, so the "Segundo Plano" variant below does not start the undo of
	 * pending transactions.
	 */
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE = "Administração Pendente";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE_BACKGROUND = "Administração Pendente Segundo Plano";
	public static final String TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR = "Administração Reimprimir";
	/**
	 * Every type from here to TRANSACAO_TIPO_CARTAO_VENDER starts with "Cartão ", which is what
	 * makes the manager collect the card number and amount; a new card type needs the same prefix.
	 */
	public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO = "Cartão Consultar Endereço";
	public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_EXTRATO = "Cartão Consultar Extrato";
	public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO = "Cartão Consultar Financiado";
	public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO = "Cartão Consultar Saldo";
	public static final String TRANSACAO_TIPO_CARTAO_PAGAR = "Cartão Pagar";
	public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR = "Cartão Pré-autorização Capturar";
	public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR = "Cartão Pré-autorização Solicitar";
	public static final String TRANSACAO_TIPO_CARTAO_RECARREGAR = "Cartão Recarregar";
	public static final String TRANSACAO_TIPO_CARTAO_SACAR = "Cartão Sacar";
	public static final String TRANSACAO_TIPO_CARTAO_SENHA_TROCAR = "Cartão Senha Trocar";
	public static final String TRANSACAO_TIPO_CARTAO_VENDER = "Cartão Vender";
	public static final String TRANSACAO_TIPO_CHEQUE_BLOQUEAR = "Cheque Bloquear";
	public static final String TRANSACAO_TIPO_CHEQUE_CONSULTAR = "Cheque Consultar";
	public static final String TRANSACAO_TIPO_CHEQUE_GARANTIR = "Cheque Garantir";
	public static final String TRANSACAO_TIPO_CONTA_CARNE_PAGAR = "Conta Carnê Pagar";
	public static final String TRANSACAO_TIPO_CONTA_CARTAO_CONSULTAR = "Conta Cartão Consultar";
	public static final String TRANSACAO_TIPO_CONTA_PAGAR = "Conta Pagar";
	public static final String TRANSACAO_TIPO_DIGITAL_PAGAR = "Digital Pagar";
	public static final String TRANSACAO_TIPO_FIDELIDADE_CADASTRAR = "Fidelidade Cadastrar";
	public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_ACUMULAR = "Fidelidade Pontos Acumular";
	public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_ESTORNAR = "Fidelidade Pontos Estornar";
	public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_RESGATAR = "Fidelidade Pontos Resgatar";
	public static final String TRANSACAO_TIPO_TELEFONE_RECARREGAR = "Telefone Recarregar";

	public static final String TRANSACAO_CARTAO_TIPO_CREDITO = "Crédito";
	/**
	 * Compared with equals against the card part's type, accent included; a type written "Debito"
	 * would skip the PIN entry.
	 */
	public static final String TRANSACAO_CARTAO_TIPO_DEBITO = "Débito";
	public static final String TRANSACAO_CARTAO_TIPO_MULTIPLO = "Múltiplo";
	public static final String TRANSACAO_CARTAO_TIPO_VOUCHER = "Voucher";

	public static final String TRANSACAO_PAGAMENTO_A_VISTA = "À vista";
	public static final String TRANSACAO_PAGAMENTO_PRE_DATADO = "Pré-datado";
	public static final String TRANSACAO_PAGAMENTO_PARCELADO = "Parcelado";
	public static final String TRANSACAO_PAGAMENTO_CREDIARIO = "Crediário";

	public static final String TRANSACAO_PRODUTO_TIPO_TELEFONE = "Telefone";

	/**
	 * Both key and value of its entry in TRANSACAO_REDE_GRUPO.
	 */
	public static final String TRANSACAO_REDE_CIELO = "Cielo";
	// Network names as the server knows them, each with the name the application writes
	public static final Map<String, String> TRANSACAO_REDE_GRUPO = Map.of(TRANSACAO_REDE_CIELO, TRANSACAO_REDE_CIELO,
			"RedecardL0104", "Redecard", "Getnet", "Getnet", "Stone", "Stone");

	// Server responses of an approved transaction
	public static final List<String> TRANSACAO_RESPOSTA_OK_GRUPO = List.of("0", "00", "000");
}
