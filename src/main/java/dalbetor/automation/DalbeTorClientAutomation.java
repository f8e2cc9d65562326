/*
 * The automation interaction that the client builds for each commercial application.
 */
package dalbetor.automation;

import dalbetor.client.InstanceCallback;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import lib.comm.VeSComm;

public class DalbeTorClientAutomation extends DalbeTorClientAutomationInteraction {

	public DalbeTorClientAutomation(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm,
			InstanceCallback ao_instance_callback) throws Exception {
		super(ao_transaction_manager, ao_comm, ao_instance_callback);
	}
}
