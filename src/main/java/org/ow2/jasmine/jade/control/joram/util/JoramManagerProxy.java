package org.ow2.jasmine.jade.control.joram.util;

import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

/**
 * Holds the manager's interface while the manager component is started.
 */
public class JoramManagerProxy {
	private static JoramOptimizationManager manager = null;

	public static synchronized void init(JoramOptimizationManager joramManager) {
		manager = joramManager;
	}

	public static synchronized void destroy() {
		manager = null;
	}
}
