/*
 * Stand-in for the management platform's allocator: it returns the free node names it is given,
 * each of the form <host>_<node>.
 */
package stubs;

import org.objectweb.jasmine.jade.service.allocator.Allocator;

public class FreeNodeAllocator implements Allocator {
	private final String[] freeNodeNames;

	public FreeNodeAllocator(String... freeNodeNames) {
		this.freeNodeNames = freeNodeNames;
	}

	public String[] getFreeComponentName() {
		return freeNodeNames.clone();
	}
}
