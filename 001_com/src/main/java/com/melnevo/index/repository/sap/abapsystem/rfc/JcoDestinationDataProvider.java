package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;

import org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Destination data provider for the JCo destinations that are used to connect to the ABAP system. This class uses the
 * {@link AbapSystemDescription} to create a destination.
 */
public class JcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	private static JcoDestinationDataProvider instance = null;

	private JcoDestinationDataProvider() {
		// Only singleton
	}

	/** Returns the singleton instance. */
	public static synchronized JcoDestinationDataProvider getInstance() {
		// Registration happens exactly once per JVM: JCo accepts only one destination data
		// provider, so finding a foreign one already registered is treated as an error.
		if (instance == null) {
			CCSMAssert.isFalse(Environment.isDestinationDataProviderRegistered(),
					"No " + JcoDestinationDataProvider.class.getName() + " instance is set but the "
							+ Environment.class.getName() + " already has a "
							+ DestinationDataProvider.class.getName() + " registered.");
			instance = new JcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * Sets the properties for the given configuration id and system description.
	 */
	public synchronized void setPropertiesFromSystemDescription(String configurationId,
			AbapSystemDescription systemDescription, GlobalSapSystemConnectionOption globalSapOption)
			throws RepositoryException {
		// Direct and group connections are mutually exclusive in JCo, so the properties of the
		// other mode are removed in case the same configuration id was previously set up the other
		// way.
		if (systemDescription.isDirectConnection()) {
			// Direct connection uses both the sysnr and the ashost property
			setProperty(configurationId, "jco.client.sysnr", systemDescription.jcoSysnr);
			setProperty(configurationId, "jco.client.ashost", systemDescription.jcoAshost);
			// For direct connection, these properties are not allowed:
			removeProperty(configurationId, "jco.client.r3name");
			removeProperty(configurationId, "jco.client.group");
			removeProperty(configurationId, "jco.client.mshost");
			removeProperty(configurationId, "jco.client.msserv");

		} else {
			// For group connection, these properties are required:
			setProperty(configurationId, "jco.client.r3name", systemDescription.jcoR3Name);
			setProperty(configurationId, "jco.client.group", systemDescription.jcoGroup);
			setProperty(configurationId, "jco.client.mshost", systemDescription.jcoMshost);
			setProperty(configurationId, "jco.client.msserv", systemDescription.jcoMsserv);
			// For group connection, these properties are not allowed:
			removeProperty(configurationId, "jco.client.sysnr");
			removeProperty(configurationId, "jco.client.ashost");
		}

		// Set access data for SAProuter (optional)
		setProperty(configurationId, "jco.client.saprouter", systemDescription.jcoSaprouter);

		setProperty(configurationId, "jco.client.client", systemDescription.jcoClient);

		// Without password logon, user and password are left as previously set; they are only
		// removed below when SNC single sign-on is used.
		if (systemDescription.isPasswordLogon()) {
			setProperty(configurationId, "jco.client.passwd", systemDescription.jcoPasswd);
			setProperty(configurationId, "jco.client.user", systemDescription.jcoUser);
			// A certificate from an earlier SSO setup would conflict with password logon, so it is
			// cleared.
			removeProperty(configurationId, "jco.client.x509cert");
		}

		if (systemDescription.isSncEnabled) {
			setSncProperties(configurationId, systemDescription, globalSapOption);
		} else {
			// SNC is explicitly disabled rather than left unset, so an earlier SNC configuration
			// for this id does not remain active.
			setProperty(configurationId, "jco.client.snc_mode", "0");
		}
	}

	private void setSncProperties(String configurationId, AbapSystemDescription systemDescription,
			GlobalSapSystemConnectionOption globalSapOption) throws RepositoryException {
		setProperty(configurationId, "jco.client.snc_mode", "1");
		// 3 -> Authentication, Integrity and Confidentiality activated
		setProperty(configurationId, "jco.client.snc_qop", "3");
		setProperty(configurationId, "jco.client.snc_myname", systemDescription.jcoSncMyname);
		setProperty(configurationId, "jco.client.snc_partnername", systemDescription.jcoSncPartnername);
		// The SNC library comes from the global option, not the system description, so all systems
		// share one library.
		setProperty(configurationId, "jco.client.snc_lib", globalSapOption.jcoSncLibrary);

		if (systemDescription.isSsoEnabledForSnc) {
			setProperty(configurationId, "jco.client.snc_sso", "1");

			try {
				String x509CertificateString = systemDescription.getX509CertificateString();
				setProperty(configurationId, "jco.client.x509cert", x509CertificateString);

				// No username / password needed:
				removeProperty(configurationId, "jco.client.passwd");
				removeProperty(configurationId, "jco.client.user");
			} catch (IOException e) {
				throw new RepositoryException("Cannot read X.509 certificate file", e);
			}
		} else {
			setProperty(configurationId, "jco.client.snc_sso", "0");
		}
	}
}
