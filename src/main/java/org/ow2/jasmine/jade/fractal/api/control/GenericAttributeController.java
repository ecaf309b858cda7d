package org.ow2.jasmine.jade.fractal.api.control;

/**
 * Reads and writes a component's attributes by name, as strings. It does not extend
 * AttributeController: Julia refuses such an interface with methods other than getters and setters.
 */
public interface GenericAttributeController {

	String[] listFcAtt();

	String getAttribute(String name) throws NoSuchAttributeException;

	void setAttribute(String name, String value) throws NoSuchAttributeException;
}
