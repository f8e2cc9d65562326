/*
 * The payment client's program: reads its settings and the shop configuration, then serves one
 * commercial application after another on the application port, each through a transaction
 * manager and an automation interaction of its own.
 */
package dalbetor.client.graphic;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.DalbeTorClientAutomation;
import dalbetor.client.DalbeTorClientDatastore;
import dalbetor.client.InstanceCallback;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.server.DalbeTorClientToServer;
import lib.VeSUtil;
import lib.comm.VeSComm;

public class DalbeTorClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClient.class);

	// Whether the processing window is shown
	public static boolean VISIBLE;
	// Whether Cielo receipts lose their via labels
	public static Boolean COMPROVANTE_NULO;

	// 1 shows the windows; 3 and 6 run without them
	public final int in_mode;
	// A query is pending from the start until a consultar is answered
	public boolean ib_servico_consultar = true;
	private boolean ib_aplicacao_desbloqueada = false;

	private final DalbeTorClientArguments io_argumentos;
	private final DalbeTorClientDatastore io_datastore;
	private final VSPagueClientLog io_log;
	private final DalbeTorClientToServer io_client_to_server;
	private DalbeTorPinpad io_pinpad;

	public DalbeTorClient(DalbeTorClientArguments ao_argumentos) throws Exception {
		this.io_argumentos = ao_argumentos;
		this.in_mode = Integer.parseInt(ao_argumentos.getProperty("modo", "3").trim());
		DalbeTorClient.VISIBLE = (this.in_mode != 3) && (this.in_mode != 6);
		DalbeTorClient.COMPROVANTE_NULO = Boolean.valueOf(ao_argumentos.getProperty("comprovante.nulo", "false").trim());
		this.io_datastore = new DalbeTorClientDatastore(ao_argumentos.ArquivoUriGet("loja.configuracao"));
		this.io_log = new VSPagueClientLog(ao_argumentos.getProperty("cliente.log"));
		this.io_client_to_server = new DalbeTorClientToServer(ao_argumentos.getProperty("servidor.estabelecimento_codigo"),
				ao_argumentos.getProperty("servidor.estabelecimento"),
				ao_argumentos.getProperty("servidor.loja"), ao_argumentos.getProperty("servidor.terminal"));
	}

	public static void main(String[] as_argumentos) throws Exception {
		new DalbeTorClient(new DalbeTorClientArguments(as_argumentos.length > 0 ? as_argumentos[0] : null))
				.AplicacaoComercialServir();
	}

	// Serves the applications that connect, one at a time, until the program is stopped
	private void AplicacaoComercialServir() throws Exception {
		String ls_host = this.io_argumentos.getProperty("aplicacao.host", "127.0.0.1").trim();
		try (ServerSocket lo_servidor = new ServerSocket(this.ArgumentsClientGet().ApplicationPortGet(), 50,
				InetAddress.getByName(ls_host))) {
			LOGGER.info("{} {} aguardando a aplicacao comercial em {}:{}", ApplicationNameGet(), ApplicationVersionGet(),
					ls_host, lo_servidor.getLocalPort());
			while (true) {
				Socket lo_socket = lo_servidor.accept();
				Semaphore lo_fim = new Semaphore(0);
				new DalbeTorClientAutomation(new DalbeTorClientTransactionManager(this), new VeSComm(lo_socket), new InstanceCallback() {
					// The client reads nothing from the connection before the interaction exists
					@Override
					public byte[] getReadTemporary() {
						return new byte[0];
					}

					@Override
					public void callback() {
						lo_fim.release();
					}
				});
				lo_fim.acquire();
			}
		}
	}

	public static String ApplicationNameGet() {
		return "DalbeTor Client";
	}

	public static String ApplicationVersionGet() {
		return "1.0.0";
	}

	public DalbeTorClientArguments ArgumentsClientGet() {
		return this.io_argumentos;
	}

	// The client takes requests from a commercial application once one may connect
	public void ApplicationUnlock() {
		if (!this.ib_aplicacao_desbloqueada) {
			LOGGER.info("Client liberado para a aplicacao comercial na porta {}", this.io_argumentos.ApplicationPortGet());
		}
		this.ib_aplicacao_desbloqueada = true;
	}

	public DalbeTorClientDatastore DatastoreGet() {
		return this.io_datastore;
	}

	public VSPagueClientLog LogGet() {
		return this.io_log;
	}

	public DalbeTorClientToServer ClientToServerGet() {
		return this.io_client_to_server;
	}

	// The link to the payment server; the in-process server needs none
	public VeSComm ConnectionMainGet() {
		return null;
	}

	public DalbeTorPinpad PinpadGet() {
		return this.io_pinpad;
	}

	public void PinpadSet(DalbeTorPinpad ao_pinpad) {
		this.io_pinpad = ao_pinpad;
	}

	// An idle PIN-pad is left showing nothing but its idle message
	public void PinpadConfiguracaoLimpar() throws Exception {
		this.io_pinpad.PP_Display(this.io_pinpad.IdleMessageGet());
	}

	public byte[] getWorkingKey() {
		return VeSUtil.HexaToByte(this.io_argumentos.getProperty("pinpad.chave_trabalho").trim());
	}

	// The working key enciphered under the PIN-pad's master key
	public byte[] getWorkingkeyCrypt() {
		return VeSUtil.HexaToByte(this.io_argumentos.getProperty("pinpad.chave_trabalho_cifrada").trim());
	}
}
