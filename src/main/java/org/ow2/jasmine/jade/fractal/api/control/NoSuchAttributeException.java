package org.ow2.jasmine.jade.fractal.api.control;

/**
 * The component has no attribute of that name.
 */
public class NoSuchAttributeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchAttributeException(String name) {
		super(name);
	}
}
