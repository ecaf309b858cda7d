/*
 * Sets up the platform's side of the example and then lets a user drive the manager from standard
 * input. newRoot creates the components through Fractal ADL on Julia, loads an FScript script, and
 * calls the script's procedures so that each host gets a server wrapper whose queue and connection
 * factory join the cluster queue. It then binds the allocator and returns the root without
 * starting it. main creates the real Joram queues, starts the root, and passes each input line to
 * call. call finds a manager method by name and argument count through reflection, and main prints
 * the result or the error.
 */
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.objectweb.fractal.adl.Factory;
import org.objectweb.fractal.adl.FactoryFactory;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.fscript.FScript;
import org.objectweb.fractal.fscript.FScriptEngine;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.jasmine.jade.service.allocator.Allocator;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.admin.AdminModule;

import stubs.FreeNodeAllocator;

/**
 * Does the host platform's part: builds the manager with the Joram server wrappers of a cluster
 * queue, starts it, then calls the manager's methods typed on standard input, one a line
 * ("method arg..."), and stops it at the end of input.
 * Arguments: the free node names for the allocator.
 */
public class JoramExample {
	/**
	 * The cluster queue name, passed to the script as is and with a "ccf" prefix for its cluster
	 * connection factory; the test reuses it as its cluster queue name.
	 */
	public static final String CLUSTER_QUEUE = "ClusterQueue_A";

	/** The root composite, its manager holding JoramServer_i on serverHosts[i]; not started. */
	public static Component newRoot(Allocator allocator, String... serverHosts) throws Exception {
		// These properties must be set before FactoryFactory.getFactory, so that the Fractal
		// backend runs on Julia with the configuration that also loads the wrappers.
		System.setProperty("fractal.provider", "org.objectweb.fractal.julia.Julia");
		System.setProperty("julia.config", "julia-bundled.cfg,julia-wrappers.cfg");
		Factory factory = FactoryFactory.getFactory(FactoryFactory.FRACTAL_BACKEND);
		Component root = (Component) factory.newComponent("example.JoramExample", Collections.emptyMap());
		Component fscript = (Component) factory.newComponent("org.objectweb.fractal.fscript.FScriptJade", Collections.emptyMap());
		// The FScript component is started before its standard library and the script are loaded
		// into it.
		Fractal.getLifeCycleController(fscript).startFc();
		FScript.loadStandardLibrary(fscript);
		FScript.getScriptLoader(fscript).load(new FileReader("./fscript/joramFelix.fscript"));
		FScriptEngine engine = FScript.getFScriptEngine(fscript);
		// Binds the manager component to the script's global variable self before any procedure is
		// invoked.
		engine.setGlobalVariable("self", FScript.getNodeFactory(fscript).createComponentNode(manager(root)));
		for (int i = 0; i < serverHosts.length; i++) {
			String sid = String.valueOf(i);
			engine.invoke("addServer", serverHosts[i], "D0", sid, "false");
			engine.invoke("addConnectionFactory", sid, "cf" + sid, "true");
			engine.invoke("addUser", sid, "user", "user");
			engine.invoke("addQueue", sid, "queue" + sid, "", "all", "all", "yes");
			engine.invoke("addQueueToCluster", CLUSTER_QUEUE, sid, "queue" + sid);
			engine.invoke("addConnectionFactoryToCluster", "ccf" + CLUSTER_QUEUE, sid, "cf" + sid);
		}
		// This binding happens while nothing is started yet, because newRoot never calls startFc.
		Fractal.getBindingController(manager(root)).bindFc("allocator", allocator);
		return root;
	}

	public static Component manager(Component root) throws Exception {
		return child(root, "JoramOptimizationManager");
	}

	/**
	 * Searches only the direct subcomponents and returns the first name that matches; it throws
	 * instead of returning null, so a missing wrapper fails at once.
	 */
	public static Component child(Component parent, String name) throws Exception {
		for (Component c : Fractal.getContentController(parent).getFcSubComponents())
			if (Fractal.getNameController(c).getFcName().equals(name))
				return c;
		throw new IllegalStateException("no " + name);
	}

	/** Creates queue<sid> in the running Joram server sid, as the platform's queue wrapper would. */
	public static Queue createQueue(String host, int sid) throws Exception {
		// The admin port is 16020 plus the sid, so server 1 is reached on 16021.
		AdminModule.connect(host, 16020 + sid, "root", "root", 30);
		try {
			Queue queue = Queue.create(sid, "queue" + sid);
			// Free reading and writing let any user produce to and consume from the queue.
			queue.setFreeReading();
			queue.setFreeWriting();
			return queue;
		} finally {
			// Disconnecting in finally releases the admin connection even when Queue.create
			// throws.
			AdminModule.disconnect();
		}
	}

	public static void main(String[] freeNodeNames) throws Exception {
		Component root = newRoot(new FreeNodeAllocator(freeNodeNames), "127.0.0.1", "127.0.0.2");
		// The queues are created in Joram servers that must already be running, before the root is
		// started.
		createQueue("127.0.0.1", 0);
		createQueue("127.0.0.2", 1);
		Fractal.getLifeCycleController(root).startFc();
		Component manager = manager(root);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			// A blank line trims to "" and splits into one empty word, so it is skipped.
			if (words[0].isEmpty()) continue;
			try {
				System.out.println("> " + call(manager, words));
			} catch (InvocationTargetException e) {
				// Reflection wraps whatever the manager throws, so the cause is printed (for
				// example an UnknownClusterQueueException) rather than the wrapper.
				System.out.println("> " + e.getCause());
			} catch (Exception e) {
				System.out.println("> " + e);
			}
		}
		Fractal.getLifeCycleController(root).stopFc();
		System.exit(0);
	}

	/**
	 * Tries the three interfaces in order and takes the first method whose name and parameter
	 * count match. With two overloads of equal count, the order of getMethods decides which one is
	 * used. Words become ints or booleans by parameter type and stay Strings otherwise:
	 * "getLocation ClusterQueue_A 10 0" becomes ("ClusterQueue_A", 10, 0). A bad number throws
	 * NumberFormatException, and any boolean word other than "true" (ignoring case) becomes false.
	 */
	private static Object call(Component manager, String[] words) throws Exception {
		for (String itf : new String[] {"JoramOptimizationManager", "JoramManagerJMX", "attribute-controller"}) {
			Object target = manager.getFcInterface(itf);
			for (Method m : target.getClass().getMethods()) {
				Class<?>[] types = m.getParameterTypes();
				if (!m.getName().equals(words[0]) || types.length != words.length - 1) continue;
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = types[i] == int.class ? Integer.valueOf(words[i + 1])
						: types[i] == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(words[0]);
	}
}
