/*
 * Each test builds and starts a fresh root through JoramExample with a FreeNodeAllocator, and the
 * @After method stops it when it is still started. Tests that need real messaging or allocation
 * first start Joram server 0 inside this JVM, once for the whole run, with its MBeans on a JMX
 * connector. The placement tests trace the manager's choice from the weights booked by earlier
 * getLocation, update and remove calls.
 */
package org.ow2.jasmine.jade.control.joram.analyser;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Test;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.ow2.jasmine.jade.control.joram.api.JoramManagerJMX;
import org.ow2.jasmine.jade.control.joram.util.UnknownClusterQueueException;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

import example.JoramExample;
import fr.dyade.aaa.agent.AgentServer;
import stubs.FreeNodeAllocator;

/** Builds the component as example.JoramExample does: JoramServer_i on hosts[i], in ClusterQueue_A. */
public class JoramOptimizationManagerImplTest {
	/**
	 * queue0 is static and also marks that server 0 is already running, since the agent server and
	 * the RMI registry can only be set up once per JVM.
	 */
	private static final String CQ = JoramExample.CLUSTER_QUEUE;
	private static final int JMX_PORT = 18998;
	private static Queue queue0;

	private Component root;
	private JoramOptimizationManager manager;

	private void start(FreeNodeAllocator allocator, String... hosts) throws Exception {
		root = JoramExample.newRoot(allocator, hosts);
		Fractal.getLifeCycleController(root).startFc();
		// The root is started before the manager's interface is fetched.
		manager = (JoramOptimizationManager) JoramExample.manager(root).getFcInterface("JoramOptimizationManager");
	}

	private void start() throws Exception {
		// No free nodes, so no new server can be allocated; the two hosts give servers 0 and 1.
		start(new FreeNodeAllocator(), "127.0.0.1", "127.0.0.2");
	}

	/** Joram server 0 of stubs/a3servers.xml in this JVM, its MBeans served over JMX on 127.0.0.1. */
	private static synchronized void startJoramServer0() throws Exception {
		if (queue0 != null) return;
		// The properties are set before AgentServer.init. The RMI hostname makes remote stubs
		// point at 127.0.0.1.
		System.setProperty("fr.dyade.aaa.agent.A3CONF_FILE", "stubs/a3servers.xml");
		System.setProperty("MXServer", "com.scalagent.jmx.JMXServer");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		AgentServer.init(new String[] {"0", "target/test-s0"});
		AgentServer.start();
		LocateRegistry.createRegistry(JMX_PORT);
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:"
			+ JMX_PORT + "/jmxrmi"), null, ManagementFactory.getPlatformMBeanServer()).start();
		queue0 = JoramExample.createQueue("127.0.0.1", 0);
	}

	@After
	public void stop() throws Exception {
		// Some tests stop the root themselves, so it is only stopped here when still STARTED.
		if (root != null && Fractal.getLifeCycleController(root).getFcState().equals("STARTED"))
			Fractal.getLifeCycleController(root).stopFc();
	}

	@Test
	public void startSeedsEveryClusterQueueAndServerAndStopSaysSo() throws Exception {
		start();
		// remove books nothing itself: it works only on statistics seeded at start
		manager.remove(CQ, "0", 0, 0);
		manager.remove(CQ, "1", 0, 0);
		try {
			// The cluster connection factory composite is a sibling of the cluster queue, but it
			// must not be taken for one.
			manager.remove("ccf" + CQ, "0", 0, 0);
			fail("only ClusterQueue_ siblings are cluster queues");
		} catch (UnknownClusterQueueException e) {}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is captured to see the manager's stop message, and it is restored in finally even
		// if stopFc throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Fractal.getLifeCycleController(root).stopFc();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("[JoramOptimizationManager] stopped"));
	}

	@Test
	public void attributesAreReadAndChangedAndBadValuesKeepTheOldOne() throws Exception {
		start();
		GenericAttributeController attributes = FractalUtil.getGenericAttributeController(JoramExample.manager(root));
		attributes.setAttribute("policyFlexibilityPercentage", "0.25");
		assertEquals("0.25", attributes.getAttribute("policyFlexibilityPercentage"));
		// An unparsable value is ignored, so the getter still returns 0.25.
		attributes.setAttribute("policyFlexibilityPercentage", "many");
		assertEquals("0.25", attributes.getAttribute("policyFlexibilityPercentage"));
		attributes.setAttribute("messageCountThreshold", "100");
		attributes.setAttribute("messageCountThreshold", "abc");
		assertEquals("100", attributes.getAttribute("messageCountThreshold"));
		try {
			// Reading or writing an attribute the manager lacks throws NoSuchAttributeException.
			attributes.getAttribute("size");
			fail();
		} catch (NoSuchAttributeException e) {}
		try {
			attributes.setAttribute("size", "1");
			fail();
		} catch (NoSuchAttributeException e) {}
	}

	@Test
	public void loadedServersWithinTheirMaximumComeBeforeIdleOnes() throws Exception {
		start();
		// Both servers are idle, so server 0, the first, gets the 10 producers.
		assertEquals("0", manager.getLocation(CQ, 10, 0));
		// server 1 sorts first (balance 20 < 30), but server 0 already carries load
		assertEquals("0", manager.getLocation(CQ, 20, 0));
	}

	@Test
	public void theHeadOfTheSortedListIsTakenWhenItsBalanceImproves() throws Exception {
		start();
		// Idle servers tie at balance -400, and server 0 is taken.
		assertEquals("0", manager.getLocation(CQ, 0, 400));
		assertEquals("1", manager.getLocation(CQ, 0, 400)); // server 0 would exceed 500
		// Moving the 400 consumers leaves server 0 with 800 consumers and server 1 idle.
		manager.update(CQ, "1", "0", 0, 400);
		assertEquals("0", manager.getLocation(CQ, 450, 0));
		// server 0: balance 100 + 450 - 800 <= 0, though 550 producers exceed its maximum
		assertEquals("0", manager.getLocation(CQ, 100, 0));
	}

	@Test
	public void anyServerWithinItsMaximumComesBeforeTheStretchedOne() throws Exception {
		start();
		// After this, server 0 holds 300 producers and 300 consumers, and server 1 stays idle.
		assertEquals("0", manager.getLocation(CQ, 300, 0));
		assertEquals("0", manager.getLocation(CQ, 0, 300));
		// both balances are -300, server 0 first, but only server 1 stays within 500 consumers
		assertEquals("1", manager.getLocation(CQ, 0, 300));
	}

	@Test
	public void withNoFreeNodeTheStretchedMaximumThenTheHeadOfTheListIsUsed() throws Exception {
		start();
		// Same setup as the previous test; the next two calls add 600 producers each.
		assertEquals("0", manager.getLocation(CQ, 300, 0));
		assertEquals("0", manager.getLocation(CQ, 0, 300));
		// both balances are 600, server 0 first; only server 1 stays within 500 x 1.5
		assertEquals("1", manager.getLocation(CQ, 600, 0));
		// Server 0 would reach 900 producers and server 1 1200, both above 750.
		assertEquals("0", manager.getLocation(CQ, 600, 0)); // none fits any more
	}

	@Test
	public void aNewServerIsAllocatedWhenNoneFits() throws Exception {
		startJoramServer0();
		start(new FreeNodeAllocator("127.0.0.3_node3"), "127.0.0.1");
		// servers 0 and 1 of the Joram configuration exist, so the new one is 2
		assertEquals("2", manager.getLocation(CQ, 600, 0));
		Component server2 = JoramExample.child(root, "JoramServer_2");
		// The host attribute is the part of the node name before the underscore.
		assertEquals("127.0.0.3", FractalUtil.getGenericAttributeController(server2).getAttribute("host"));
		Component queue2 = JoramExample.child(server2, "queue2");
		boolean inCluster = false;
		// queue2 must also be a subcomponent of the cluster queue composite, not only of its
		// server.
		for (Component parent : Fractal.getSuperController(queue2).getFcSuperComponents())
			inCluster |= Fractal.getNameController(parent).getFcName().equals(CQ);
		assertTrue(inCluster);
		// The booked 600 producers are taken off server 2 again.
		manager.remove(CQ, "2", 600, 0);
	}

	@Test
	public void aFailedAllocationGivesNoServer() throws Exception {
		startJoramServer0();
		start(new FreeNodeAllocator("127.0.0.3_node3"), "127.0.0.1");
		GenericAttributeController server0 = FractalUtil.getGenericAttributeController(JoramExample.child(root, "JoramServer_0"));
		// With a wrong admin password on server 0, the allocation of a new server fails.
		server0.setAttribute("passAdmin", "wrong");
		// The subcomponent count is used to check that the failed allocation adds no component.
		int components = Fractal.getContentController(root).getFcSubComponents().length;
		// the admin refuses: no server id, so no second JoramServer_0; the stretched maximum is used
		assertEquals("0", manager.getLocation(CQ, 600, 0));
		assertEquals(components, Fractal.getContentController(root).getFcSubComponents().length);
		server0.setAttribute("passAdmin", "root");
		// The root is stopped before ccfClusterQueue_A is removed and restarted afterwards, so the
		// manager seeds its statistics again without the cluster connection factory.
		Fractal.getLifeCycleController(root).stopFc();
		Fractal.getContentController(root).removeFcSubComponent(JoramExample.child(root, "ccf" + CQ));
		Fractal.getLifeCycleController(root).startFc();
		// server 2 is made, but cf2 finds no cluster connection factory to join
		assertEquals("0", manager.getLocation(CQ, 600, 0));
	}

	@Test
	public void weightsAreMovedAndTakenOff() throws Exception {
		start();
		assertEquals("0", manager.getLocation(CQ, 10, 0));
		// Server 1 now carries 10 producers and server 0 nothing.
		manager.update(CQ, "0", "1", 10, 0);
		assertEquals("1", manager.getLocation(CQ, 20, 0)); // the loaded server is now 1
		// 30 is the 10 moved plus the 20 booked at the line above, so server 1 is empty again.
		manager.remove(CQ, "1", 30, 0);
		assertEquals("0", manager.getLocation(CQ, 0, 20)); // both idle again: balances -20 and -20
	}

	@Test
	public void unknownClusterQueuesAndServersAreRefused() throws Exception {
		start();
		try {
			manager.remove(CQ, "7", 1, 1); // an unknown cluster queue: see the start test
			fail();
		} catch (UnknownClusterQueueException e) {}
		try {
			manager.update(CQ, "7", "0", 1, 1);
			fail();
		} catch (UnknownClusterQueueException e) {}
		try {
			// An unknown cluster queue is refused by getLocation as well as by remove and update.
			manager.getLocation("NoSuchQueue", 1, 0);
			fail();
		} catch (UnknownClusterQueueException e) {}
	}

	@Test
	public void withTheJMXPolicyProducersAvoidAndConsumersSeekPendingMessages() throws Exception {
		startJoramServer0();
		start();
		// With a threshold of 2, the two messages sent below make queue0 reach it.
		FractalUtil.getGenericAttributeController(JoramExample.manager(root)).setAttribute("messageCountThreshold", "2");
		// The connection goes to server 0's port 16020 as root. No consumer is created, so both
		// messages stay pending.
		Connection connection = TcpConnectionFactory.create("127.0.0.1", 16020).createConnection("root", "root");
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(queue0);
		producer.send(session.createTextMessage("1"));
		producer.send(session.createTextMessage("2"));
		connection.close();
		// The probe is not running yet, so pending messages play no part. Both idle servers tie at
		// -10, server 0 is taken, and it now carries 10 consumers.
		assertEquals("0", manager.getLocation(CQ, 0, 10));
		JoramManagerJMX jmx = (JoramManagerJMX) JoramExample.manager(root).getFcInterface("JoramManagerJMX");
		// Polling every 500 ms with the JMX policy on; the two-second sleep leaves time for
		// several passes.
		jmx.enableJMXProbe(JMX_PORT, 500, true);
		Thread.sleep(2000);
		// server 0 would be the head (balance 0), but queue0 has 2 pending messages
		assertEquals("1", manager.getLocation(CQ, 10, 0));
		// consumers go first to queues at or above the threshold, though server 1 has balance 0
		assertEquals("0", manager.getLocation(CQ, 0, 10));
		Thread probe = null;
		// The probe thread is found by the name "JMXProbe" that its constructor sets.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("JMXProbe")) probe = t;
		jmx.disableJMXProbe();
		// join returns after 5 seconds at most, so assertFalse checks that disabling really ended
		// the thread.
		probe.join(5000);
		assertFalse(probe.isAlive());
	}
}
