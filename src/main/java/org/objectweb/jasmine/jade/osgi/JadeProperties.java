package org.objectweb.jasmine.jade.osgi;

/**
 * The platform's settings, read from the system properties jade.registry.host and
 * jade.registry.port (by default localhost and Fractal RMI's registry port).
 */
public class JadeProperties {
	private static final JadeProperties INSTANCE = new JadeProperties();

	public static JadeProperties getInstance() {
		return INSTANCE;
	}

	public String getJadeRegistryHost() {
		return System.getProperty("jade.registry.host", "localhost");
	}

	public String getJadeRegistryPort() {
		return System.getProperty("jade.registry.port", "1234");
	}
}
