/*
 * Stand-in for the management platform's wrappers of Joram servers, queues, connection factories
 * and users: the Julia mixin that gives such a wrapper composite (stubs.JoramWrapper, config file
 * julia-wrappers.cfg) its generic attributes, kept in a map. Mixins lose field initialisers, so
 * the map is created on first use.
 */
package stubs;

import java.util.HashMap;
import java.util.Map;

import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;

public abstract class GenericAttributeControllerMixin implements GenericAttributeController {
	public Map<String, String> genericAttributes;

	private GenericAttributeControllerMixin() {}

	public String[] listFcAtt() {
		if (genericAttributes == null) genericAttributes = new HashMap<String, String>();
		return genericAttributes.keySet().toArray(new String[0]);
	}

	public String getAttribute(String name) throws NoSuchAttributeException {
		if (genericAttributes == null || !genericAttributes.containsKey(name))
			throw new NoSuchAttributeException(name);
		return genericAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		if (genericAttributes == null) genericAttributes = new HashMap<String, String>();
		genericAttributes.put(name, value);
	}
}
