/*
 * Stand-in for the maker's outside library (lib.comm.VeSComm): a byte link over a TCP socket.
 */
package lib.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class VeSComm {

	private Socket io_socket;
	private SocketAddress io_endereco;

	public VeSComm(Socket ao_socket) {
		this.io_socket = ao_socket;
		this.io_endereco = ao_socket.getRemoteSocketAddress();
	}

	// Opens a new socket to "host:port", or to the last peer when as_endereco is null
	public void Connect(String as_endereco, int an_timeout) throws IOException {
		if (as_endereco != null) {
			int ln_porta = as_endereco.lastIndexOf(':');
			this.io_endereco = new InetSocketAddress(as_endereco.substring(0, ln_porta),
					Integer.parseInt(as_endereco.substring(ln_porta + 1)));
		}
		Socket lo_socket = new Socket();
		lo_socket.connect(this.io_endereco, an_timeout);
		this.io_socket = lo_socket;
	}

	public boolean Connected() {
		return this.io_socket.isConnected() && !this.io_socket.isClosed();
	}

	public boolean Disconnected() {
		return !this.Connected();
	}

	// Null when nothing arrives within an_timeout ms
	public VeSCommReceive ReceiveAny(long an_timeout) throws VBICommDisconnectedException {
		byte[] lh_buffer = new byte[65536];
		try {
			this.io_socket.setSoTimeout((int) Math.max(an_timeout, 1L));
			int ln_lidos = this.io_socket.getInputStream().read(lh_buffer);
			if (ln_lidos < 0) {
				throw new VBICommDisconnectedException("Conexao encerrada pelo outro lado");
			}
			VeSCommReceive lo_receive = new VeSCommReceive();
			lo_receive.ih_buffer = Arrays.copyOf(lh_buffer, ln_lidos);
			return lo_receive;
		} catch (SocketTimeoutException ex) {
			return null;
		} catch (IOException ex) {
			throw new VBICommDisconnectedException(ex.getMessage());
		}
	}

	public void Send(byte[] ah_buffer) throws VBICommDisconnectedException, VeSCommNotConnectedException {
		if (this.Disconnected()) {
			throw new VeSCommNotConnectedException("Sem conexao");
		}
		try {
			this.io_socket.getOutputStream().write(ah_buffer);
			this.io_socket.getOutputStream().flush();
		} catch (IOException ex) {
			throw new VBICommDisconnectedException(ex.getMessage());
		}
	}

	public void DisconnectAll() throws IOException {
		this.io_socket.close();
	}

	public static class VeSCommReceive {
		public byte[] ih_buffer;
	}

	public static class VeSCommException extends Exception {
		private static final long serialVersionUID = 1L;

		public VeSCommException(String as_mensagem) {
			super(as_mensagem);
		}
	}

	public static class VBICommDisconnectedException extends VeSCommException {
		private static final long serialVersionUID = 1L;

		public VBICommDisconnectedException(String as_mensagem) {
			super(as_mensagem);
		}
	}

	public static class VeSCommNotConnectedException extends VeSCommException {
		private static final long serialVersionUID = 1L;

		public VeSCommNotConnectedException(String as_mensagem) {
			super(as_mensagem);
		}
	}
}
