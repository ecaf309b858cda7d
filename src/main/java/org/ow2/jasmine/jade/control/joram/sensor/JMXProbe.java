/*
 * Runs a daemon thread that, on each pass, reads the pending message count of every registered
 * queue over a fresh JMX connection and writes it into that queue's Stats. addServer may be called
 * from other threads while the probe runs, because both lists are only touched under the probe's
 * lock. A queue that cannot be read is reported and keeps its last value. stopJMXProbe clears the
 * running flag and interrupts the sleep so that the loop ends.
 */
package org.ow2.jasmine.jade.control.joram.sensor;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.jasmine.jade.control.joram.util.Stats;

/**
 * Polls over JMX the pending message count of each registered Joram queue and stores it in the
 * queue's Stats as its max producer weight.
 */
public class JMXProbe extends Thread {
	/**
	 * The two lists are parallel: index i of queues (sid, host, port, queue name) belongs to index
	 * i of queueStats, and both are appended under one lock.
	 */
	private final List<String[]> queues = new ArrayList<String[]>();
	private final List<Stats> queueStats = new ArrayList<Stats>();
	private volatile int pollingInterval;
	private volatile boolean running = true;

	/** pollingInterval in milliseconds */
	public JMXProbe(int pollingInterval) {
		super("JMXProbe");
		setDaemon(true);
		this.pollingInterval = pollingInterval;
	}

	/** Registers queueName of server sid, whose JMX agent listens on host:jmxPort. */
	public synchronized void addServer(String sid, String host, int jmxPort, String queueName, Stats stats) {
		queues.add(new String[] {sid, host, String.valueOf(jmxPort), queueName});
		queueStats.add(stats);
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public void stopJMXProbe() {
		// The flag is cleared before the interrupt, so the woken loop sees it and exits; a read
		// already in progress still completes.
		running = false;
		interrupt();
	}

	public void run() {
		while (running) {
			int size;
			// The size is taken once per pass, so a queue added mid-pass is first polled on the
			// next pass.
			synchronized (this) {size = queues.size();}
			for (int i = 0; i < size && running; i++) {
				String[] queue;
				Stats stats;
				synchronized (this) {queue = queues.get(i); stats = queueStats.get(i);}
				try {
					stats.setMaxProdWeight(readPendingMessageCount(queue[0], queue[1], queue[2], queue[3]));
				} catch (Exception e) {
					System.out.println("[JMXProbe] server " + queue[0] + " (" + queue[1] + ":" + queue[2]
						+ ") not reached: " + e);
				}
			}
			try {
				// The probe sleeps after every pass, even when no queue is registered.
				Thread.sleep(pollingInterval);
			} catch (InterruptedException e) {
				// stopJMXProbe
			}
		}
	}

	private int readPendingMessageCount(String sid, String host, String port, String queueName) throws Exception {
		// Each read opens its own connector and closes it in finally; no connection is kept
		// between polls.
		JMXConnector connector = JMXConnectorFactory.connect(
			new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"));
		try {
			MBeanServerConnection mbs = connector.getMBeanServerConnection();
			// For sid "0" and queue "queue0" this names "Joram#0:type=Destination,name=queue0".
			ObjectName name = new ObjectName("Joram#" + sid + ":type=Destination,name=" + queueName);
			return ((Number) mbs.getAttribute(name, "PendingMessageCount")).intValue();
		} finally {
			connector.close();
		}
	}
}
