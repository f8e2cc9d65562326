/*
 * Stand-in for the maker's outside library (lib.thread.VBIThread): a named thread that keeps its
 * own interrupted mark.
 */
package lib.thread;

public class VBIThread {

	private final Thread io_thread;
	private volatile boolean ib_interrompida = false;

	// ab_iniciar starts the thread at once; ab_daemon makes it a daemon thread. The other two
	// flags are not used by this stand-in.
	public VBIThread(String as_nome, boolean ab_iniciar, boolean ab_opcao_1, boolean ab_daemon,
			boolean ab_opcao_2, Runnable ao_runnable) {
		this.io_thread = new Thread(ao_runnable, as_nome);
		this.io_thread.setDaemon(ab_daemon);
		if (ab_iniciar) {
			this.Start();
		}
	}

	public void Start() {
		this.io_thread.start();
	}

	// The reason is not kept by this stand-in
	public void Interrupt(String as_motivo) {
		this.ib_interrompida = true;
		this.io_thread.interrupt();
	}

	public boolean Interrupted() {
		return this.ib_interrompida;
	}
}
