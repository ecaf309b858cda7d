package org.ow2.jasmine.jade.resources.joram;

/**
 * Places the producers and consumers of a cluster queue on its Joram servers and books their
 * weights.
 */
public interface JoramOptimizationManager {

	/** Returns the sid of the server chosen for a client of the given weights, and books them there. */
	String getLocation(String cQName, int prodWeight, int consWeight) throws Exception;

	/** Takes the weights of a client that left off the queue of serverName. */
	void remove(String cQName, String serverName, int prodWeight, int consWeight) throws Exception;

	/** Moves the weights of a client from server1 to server2. */
	void update(String cQName, String server1, String server2, int prodWeight, int consWeight) throws Exception;
}
