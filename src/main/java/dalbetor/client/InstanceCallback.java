/*
 * What the client hands to each interaction it builds for a commercial application.
 */
package dalbetor.client;

public interface InstanceCallback {

	// The bytes read from the connection before the interaction existed; empty when none were
	byte[] getReadTemporary();

	// Told when the interaction has ended
	void callback();
}
