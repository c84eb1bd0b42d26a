// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the application's source of destination properties.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the connection properties of destinations by name.
 */
public interface DestinationDataProvider {

	/** application server host. */
	String JCO_ASHOST = "jco.client.ashost"; //$NON-NLS-1$
	/** system number; the server listens on port 33&lt;sysnr&gt;. */
	String JCO_SYSNR = "jco.client.sysnr"; //$NON-NLS-1$
	/** message server host, for group logon. */
	String JCO_MSHOST = "jco.client.mshost"; //$NON-NLS-1$
	/** message server port, for group logon. */
	String JCO_MSSERV = "jco.client.msserv"; //$NON-NLS-1$
	/** SAProuter string. */
	String JCO_SAPROUTER = "jco.client.saprouter"; //$NON-NLS-1$
	/** logon client. */
	String JCO_CLIENT = "jco.client.client"; //$NON-NLS-1$
	/** logon user. */
	String JCO_USER = "jco.client.user"; //$NON-NLS-1$
	/** logon password. */
	String JCO_PASSWD = "jco.client.passwd"; //$NON-NLS-1$
	/** "1" when SNC secures the connection. */
	String JCO_SNC_MODE = "jco.client.snc_mode"; //$NON-NLS-1$

	/**
	 * @return the properties of the destination, or null when there is no such destination
	 */
	Properties getDestinationProperties(String destinationName);

	/**
	 * @return true when the provider tells a listener about changes
	 */
	boolean supportsEvents();

	/**
	 * Sets the listener to tell about changes of destination properties.
	 */
	void setDestinationDataEventListener(DestinationDataEventListener listener);
}
