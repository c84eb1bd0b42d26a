package org.solmerio.engine.abap.jco;

import org.solmerio.engine.core.core.SolmeRioException;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;

/** Utility methods for calling ABAP systems with SAP JCo. */
public class JcoUtils {

	/** The environment variable naming the directory of the SNC credentials (PSE files). */
	private static final String SECUDIR_VARIABLE = "SECUDIR";

	/** Returns the JCo destination with the given name. */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			throw new SolmeRioException("Could not get JCo destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/** Returns the function module with the given name from the destination's repository. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		JCoFunction function;
		try {
			function = destination.getRepository().getFunction(functionName);
		} catch (JCoException e) {
			throw new SolmeRioException("Could not get function " + functionName + " from "
					+ destination.getDestinationName() + ": " + e.getMessage(), e);
		}
		// A function unknown to the repository comes back as null, so it is reported here rather
		// than failing later.
		if (function == null) {
			throw new SolmeRioException(
					"Function " + functionName + " does not exist in " + destination.getDestinationName());
		}
		return function;
	}

	/** Returns the state of the queued background RFC unit with the given id. */
	public static JCoFunctionUnitState getBackgroundRfcStateForUnitId(JCoDestination destination, String unitId)
			throws JCoException {
		// TYPE_Q makes the id name a queued unit; the state of a unit of another type is not
		// looked up by this.
		return destination.getFunctionUnitState(new JCoUnitIdentifier(unitId, JCoUnitIdentifier.Type.TYPE_Q));
	}

	/**
	 * Returns the certificate (PEM) as a single line as JCo expects it: without the BEGIN and END
	 * lines and without line breaks and white space.
	 */
	public static String formatCertificateInSingleLine(String certificate) {
		// Only CERTIFICATE markers are removed, e.g. the markers around "ABCD\nEFGH" leave
		// "ABCDEFGH"; headers of other PEM types remain, with their spaces removed.
		return certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
	}

	/** Returns whether the SECUDIR environment variable, which SNC needs, is set. */
	public static boolean isSecudirSet() {
		String secudir = System.getenv(SECUDIR_VARIABLE);
		// A blank value counts as unset.
		return secudir != null && !secudir.trim().isEmpty();
	}
}
