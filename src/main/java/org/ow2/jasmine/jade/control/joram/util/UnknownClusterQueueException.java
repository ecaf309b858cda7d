package org.ow2.jasmine.jade.control.joram.util;

/**
 * A cluster queue, or a server of it, is not known to the manager.
 */
public class UnknownClusterQueueException extends Exception {
	private static final long serialVersionUID = 1L;
}
