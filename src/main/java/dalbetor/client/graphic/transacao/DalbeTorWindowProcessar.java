/*
 * The window that follows a transaction while it is processed: its title is the transaction, and
 * it shows the field being asked for. State 3 means the card must be removed.
 */
package dalbetor.client.graphic.transacao;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class DalbeTorWindowProcessar extends JFrame {

	private static final long serialVersionUID = 1L;

	private int in_estado_atual = 0;
	private Component io_component_atual;

	public DalbeTorWindowProcessar(String as_transacao) {
		super(as_transacao);
		this.ComponentAtualSet(new JLabel("Processando..."));
		this.setSize(360, 120);
		this.setLocationRelativeTo(null);
	}

	public int EstadoAtualGet() {
		return this.in_estado_atual;
	}

	public void EstadoAtualSet(int an_estado) {
		this.in_estado_atual = an_estado;
	}

	public Component ComponentAtualGet() {
		return this.io_component_atual;
	}

	public void ComponentAtualSet(Component ao_component) {
		this.getContentPane().removeAll();
		this.getContentPane().add(this.io_component_atual = ao_component);
		this.validate();
	}
}
