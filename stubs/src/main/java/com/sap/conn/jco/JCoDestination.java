// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves: a destination that
// calls function modules over HTTP on the RFC stand-in server (com.sap.conn.jco.standin.
// RfcStandInServer) at the host and port given by the destination properties, which the project's
// SAP system settings fill (application server and system number, or message server and port).
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.standin.RfcProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * A configured connection to a server: logon data and address.
 */
public class JCoDestination {

	private final String destinationName;
	private final Properties properties;

	JCoDestination(String destinationName, Properties properties) {
		this.destinationName = destinationName;
		this.properties = (Properties) properties.clone();
	}

	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * Checks that the server is reachable and accepts the logon.
	 */
	public void ping() throws JCoException {
		request("GET", "ping", null);
	}

	public JCoRepository getRepository() throws JCoException {
		return new JCoRepository(this);
	}

	/**
	 * Confirms a committed background unit, so the server may forget it once executed.
	 */
	public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
		request("POST", "confirm?id=" + RfcProtocol.encode(unitIdentifier.getID()), "");
	}

	/**
	 * @return the state of a background unit on the server
	 */
	public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
		final List<String[]> lines = RfcProtocol.fromText(request("GET", "unitstate?id=" + RfcProtocol.encode(unitIdentifier.getID()), null));
		return JCoFunctionUnitState.valueOf(lines.get(0)[0]);
	}

	/**
	 * @return a new call of the function, or null when the server has no such function
	 */
	JCoFunction readFunction(String functionName) throws JCoException {
		final String answer = request("GET", "function?name=" + RfcProtocol.encode(functionName), null);
		if (answer == null) {
			return null;
		}
		final JCoParameterList imports = new JCoParameterList();
		final JCoParameterList exports = new JCoParameterList();
		for (final String[] fields : RfcProtocol.fromText(answer)) {
			// fields: import or export, name, ABAP type
			(fields[0].equals("import") ? imports : exports).addField(fields[1], fields[2]);
		}
		return new JCoFunction(functionName, imports, exports);
	}

	/**
	 * Sends the import parameters and fills the export parameters from the answer.
	 */
	void execute(JCoFunction function) throws JCoException {
		final String answer = request("POST", "call?name=" + RfcProtocol.encode(function.getName()), toText(function.getImportParameterList()));
		for (final String[] fields : RfcProtocol.fromText(answer)) {
			final JCoField field = function.getExportParameterList().getField(fields[0]);
			field.setValue(field.getTypeAsString().equals(JCoField.XSTRING) ? RfcProtocol.textToBytes(fields[1]) : fields[1]);
		}
	}

	/**
	 * Hands a background unit over: its functions with their import parameters.
	 */
	void commitUnit(JCoFunctionUnit unit) throws JCoException {
		final StringBuilder body = new StringBuilder();
		for (final JCoFunction function : unit.getFunctions()) {
			body.append(RfcProtocol.toLine("function", function.getName())).append('\n');
			body.append(toText(function.getImportParameterList()));
		}
		final String query = "unit?id=" + RfcProtocol.encode(unit.getIdentifier().getID()) + "&type=" + unit.getIdentifier().getType().name()
				+ "&created=" + unit.getAttributes().getCreationTime() + "&queues=" + RfcProtocol.encode(String.join(",", unit.getQueueNames()));
		request("POST", query, body.toString());
	}

	/** Import parameters as lines: name, value. */
	private static String toText(JCoParameterList parameters) {
		final StringBuilder sb = new StringBuilder();
		for (final JCoField field : parameters) {
			sb.append(RfcProtocol.toLine(field.getName(), RfcProtocol.valueToText(field.getTypeAsString(), field.getByteArray(), field.getString()))).append('\n');
		}
		return sb.toString();
	}

	/**
	 * @return the answer text, or null on a GET of something the server does not have
	 */
	private String request(String method, String relativeUrl, String body) throws JCoException {
		final String baseUrl = getBaseUrl();
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + relativeUrl).openConnection();
			connection.setRequestMethod(method);
			final String userAndPassword = properties.getProperty(DestinationDataProvider.JCO_USER, "") + ":" + properties.getProperty(DestinationDataProvider.JCO_PASSWD, "");
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
			connection.setRequestProperty("X-Rfc-Client", properties.getProperty(DestinationDataProvider.JCO_CLIENT, ""));
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			final int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_FOUND && method.equals("GET")) {
				return null;
			}
			final InputStream stream = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (stream != null) {
				try (InputStream in = stream) {
					in.transferTo(answer);
				}
			}
			final String text = answer.toString(StandardCharsets.UTF_8);
			if (status == HttpURLConnection.HTTP_OK) {
				return text;
			}
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "LOGON_FAILURE", "Logon of user " + properties.getProperty(DestinationDataProvider.JCO_USER) + " refused by " + baseUrl);
			}
			// an error answer is one line: exception key, message
			final List<String[]> lines = RfcProtocol.fromText(text);
			final String[] error = lines.isEmpty() ? new String[] { "HTTP_" + status, connection.getResponseMessage() } : lines.get(0);
			throw new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, error[0], error.length > 1 ? error[1] : error[0]);
		} catch (IOException e) {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "COMMUNICATION_FAILURE", "Cannot reach " + baseUrl + " for destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the server address: application server and port 33&lt;sysnr&gt;, or message server
	 *         and its port
	 */
	private String getBaseUrl() throws JCoException {
		// SNC and SAProuter strings are refused here, unlike JCo, which can connect through both.
		if ("1".equals(properties.getProperty(DestinationDataProvider.JCO_SNC_MODE))) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "SNC_UNSUPPORTED", "Destination " + destinationName + " asks for SNC, which the RFC stand-in does not offer");
		}
		final String saprouter = properties.getProperty(DestinationDataProvider.JCO_SAPROUTER, "");
		if (!saprouter.trim().isEmpty()) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "SAPROUTER_UNSUPPORTED", "Destination " + destinationName + " asks for a SAProuter, which the RFC stand-in does not offer");
		}
		final String ashost = properties.getProperty(DestinationDataProvider.JCO_ASHOST, "").trim();
		if (!ashost.isEmpty()) {
			final String sysnr = properties.getProperty(DestinationDataProvider.JCO_SYSNR, "").trim();
			if (!sysnr.matches("\\d\\d")) {
				throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "BAD_SYSNR", "Destination " + destinationName + " has no two-digit system number: " + sysnr);
			}
			// System number 00 gives port 3300.
			return "http://" + ashost + ":33" + sysnr + "/";
		}
		final String mshost = properties.getProperty(DestinationDataProvider.JCO_MSHOST, "").trim();
		final String msserv = properties.getProperty(DestinationDataProvider.JCO_MSSERV, "").trim();
		if (mshost.isEmpty() || !msserv.matches("\\d+")) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "NO_SERVER", "Destination " + destinationName + " names neither an application server nor a message server with a numeric port");
		}
		// Calls go straight to the message server's port, unlike JCo, which asks the message
		// server for an application server of a logon group.
		return "http://" + mshost + ":" + msserv + "/";
	}
}
