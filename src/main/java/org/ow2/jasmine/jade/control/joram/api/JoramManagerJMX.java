package org.ow2.jasmine.jade.control.joram.api;

/**
 * Controls the probe that polls the pending message count of the cluster queues over JMX.
 */
public interface JoramManagerJMX {

	/** Starts polling every pollingInterval ms on the given JMX port; policyJMX makes placement use the counts. */
	void enableJMXProbe(int port, int pollingInterval, boolean policyJMX);

	void disableJMXProbe();

	void setJMXPollingInterval(int interval);
}
