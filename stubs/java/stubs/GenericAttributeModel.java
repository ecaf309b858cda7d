/*
 * Stand-in for the FScript model of the management platform's FScriptJade engine (its library is
 * not served): the standard Fractal model plus the action set-generic-attribute(component, name,
 * value), which sets an attribute through the component's GenericAttributeController.
 */
package stubs;

import java.util.List;

import org.objectweb.fractal.fscript.FScript;
import org.objectweb.fractal.fscript.ScriptExecutionError;
import org.objectweb.fractal.fscript.diagnostics.Diagnostic;
import org.objectweb.fractal.fscript.interpreter.Context;
import org.objectweb.fractal.fscript.model.fractal.ComponentNode;
import org.objectweb.fractal.fscript.model.fractal.FractalModel;
import org.objectweb.fractal.fscript.procedures.NativeProcedure;
import org.objectweb.fractal.fscript.types.PrimitiveType;
import org.objectweb.fractal.fscript.types.Signature;
import org.objectweb.fractal.fscript.types.VoidType;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;

public class GenericAttributeModel extends FractalModel {

	protected void createAdditionalProcedures() {
		super.createAdditionalProcedures();
		addProcedure(new NativeProcedure() {
			public String getName() {return "set-generic-attribute";}

			public boolean isPureFunction() {return false;}

			public Signature getSignature() {
				return new Signature(VoidType.VOID_TYPE, getNodeKind("component"), PrimitiveType.STRING, PrimitiveType.STRING);
			}

			public Object apply(List<Object> args, Context ctx) throws ScriptExecutionError {
				ComponentNode node = (ComponentNode) FScript.getSingleNode(args.get(0));
				try {
					FractalUtil.getGenericAttributeController(node.getComponent())
						.setAttribute((String) args.get(1), (String) args.get(2));
				} catch (Exception e) {
					throw new ScriptExecutionError(Diagnostic.error(null, "set-generic-attribute: " + e), e);
				}
				return null;
			}
		});
	}
}
