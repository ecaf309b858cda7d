package org.objectweb.jasmine.jade.service.allocator;

/**
 * Hands out the names of free nodes, on which new components can be deployed.
 */
public interface Allocator {

	String[] getFreeComponentName();
}
