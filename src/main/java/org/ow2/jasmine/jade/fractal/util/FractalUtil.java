/*
 * Looks up a Fractal component's attribute-controller interface as a GenericAttributeController.
 */
package org.ow2.jasmine.jade.fractal.util;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;

public class FractalUtil {

	/** The component's attribute-controller interface. */
	public static GenericAttributeController getGenericAttributeController(Component component)
			throws NoSuchInterfaceException {
		// A component without that interface throws NoSuchInterfaceException. A component whose
		// attribute-controller is not generic throws ClassCastException.
		return (GenericAttributeController) component.getFcInterface("attribute-controller");
	}
}
