/*
 * What the transaction manager calls back on the party that requested a transaction.
 */
package dalbetor.client.interaction;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.structure.DalbeTorTransacao;
import lib.file.VBIFile;

public interface DalbeTorTransactionInteraction {

	// Answers the requester with the transaction's result
	void Send(DalbeTorTransacao ao_transaction)
			throws VBIFile.VBIFileInputOutputException, VBIFile.VBIFileFileNotFoundException;

	// The transaction requested
	DalbeTorTransacao Receive();

	// The name under which the requested transaction is shown
	String TransacaoRequisitadaSet();

	void Request(DalbeTorTransacao ao_transacao);

	void Finalize();

	// Sends a prompt to the requester, after the remove-card prompt when a card must still be removed
	void sendRespostaVideo(DalbeTorClientToAutomation ao_automation, Integer an_timeout, Throwable ao_throwable,
			DalbeTorTransacao ao_transacao, boolean ab_transacao_status);
}
