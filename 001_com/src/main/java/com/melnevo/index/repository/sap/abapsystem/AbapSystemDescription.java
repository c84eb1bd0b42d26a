package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.melnevo.index.repository.sap.abapsystem.rfc.JcoDestinationDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.MultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.PasswordOption;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * ABAP export description (server value). All settings required to get remote access to SAP system.
 * 
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOptionWithStorageAwareValidation {

	/**
	 * Prefix that keeps destinations created for validation apart by name.
	 */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";
	private static final long serialVersionUID = 1L;
	public static final String OPTION_NAME = "sap.abap.system";
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	/**
	 * Returns the description with the given ID.
	 * 
	 * @return The value, {@code null} if not defined.
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// Checked first so an undefined configuration yields null instead of a failed lookup.
		if (!ServerOptionRegistry.getInstance().containsOptionValue(
				"server",
				AbapSystemDescription.OPTION_NAME, configurationId, serverOptionIndex)) {
			return null;
		}
		return ServerOptionRegistry.getInstance().getServerMultiOption(
				AbapSystemDescription.OPTION_NAME, configurationId,
				AbapSystemDescription.class,
				serverOptionIndex);
	}

	/** Fetch data from SAP server. */
	@JsonProperty(value = "fetchFromSapSystem")
	@OptionFieldDescription(description = "Enable fetching of data from SAP server. "
			+ "If you disable this, only ZIPs are imported. You still need to configure a "
			+ "synchronization schedule to integrate these ZIP files.", dependentOptions = { "jcoAshost", "jcoSysnr",
					"jcoR3Name", "jcoMshost", "jcoGroup", "jcoMsserv", "jcoSaprouter", "jcoClient", "jcoUser",
					"jcoPasswd", "isSncEnabled", "x509certificatePath", "includeDefaultCustomNamespace",
					"addtionalCustomNamespaces", "executeFullSynchronizationAsynchronously", "codeInspectorVariantName",
					"codeInspectorVariantUser", "codeInspectorInclude", "codeInspectorExclude", "includeBwObjects",
					"addTestCoverageInIncrementalExports", "addTestCoverageInFullExports", "clearTestCoverage" })
	public boolean fetchFromSapSystem = true;

	/** Host name of SAP application server. Required for direct connection. */
	@JsonProperty(value = "jcoAshost")
	@OptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	/** System number of SAP server. Required for direct connection. */
	@JsonProperty(value = "jcoSysnr")
	@OptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly 'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	/** System ID of SAP system. Required for logon balancing connection. */
	@JsonProperty(value = "jcoR3Name")
	@OptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	/** Host name of message server. Required for load balancing. */
	@JsonProperty(value = "jcoMshost")
	@OptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	/** Group name of SAP application servers. Required for logon balancing connection. */
	@JsonProperty(value = "jcoGroup")
	@OptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	/** Port of the message server. Optional for logon balancing connection. */
	@JsonProperty(value = "jcoMsserv")
	@OptionFieldDescription(description = "SAP message server port, optional for a logon balancing connection. "
			+ "Usually, this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	/** Optional string for a SAP router. */
	@JsonProperty(value = "jcoSaprouter")
	@OptionFieldDescription(description = "SAP Router string for connection to systems behind a SAP Router. "
			+ "SAP Router string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/** SAP client for login. */
	@JsonProperty(value = "jcoClient")
	@OptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	/** User name for password based login. */
	@JsonProperty(value = "jcoUser")
	@OptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	/**
	 * Password for password based login.
	 * 
	 */
	@JsonProperty(value = "jcoPasswd")
	@OptionFieldDescription(description = "Logon password for password-based authentication")
	@PasswordOption
	public String jcoPasswd = "";

	/**
	 * Enable SNC mechanism for sucure communication. When SNC is enabled, also SAP CryptoLib must be configured. The SAP CryptoLib is configured in the global SAP ABAP
	 * connection settings.
	 */
	@JsonProperty(value = "isSncEnabled")
	@OptionFieldDescription(description = "Enable secure Network Communications (SNC)", dependentOptions = { "jcoSncPartnername", "jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	/**
	 * SNC name of server. This must be in form 'p:CN=SNC, O=ACompany, C=EN'.
	 */
	@JsonProperty(value = "jcoSncPartnername")
	@OptionFieldDescription(description = "SNC name of the communication partner server. For example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	/** SNC name of client. For example 'p:CN=MELNEVO, O=ACompany, C=EN'. */
	@JsonProperty(value = "jcoSncMyname")
	@OptionFieldDescription(description = "Own SNC name of the caller. For example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/**
	 * Enable SSO logon for SNC. If single sign on is enable no user and password is required. If single sing on is disabled, user and password must be provided. If SNC is
	 * disabled sing on is always disabled.
	 */
	@JsonProperty(value = "isSsoEnabledForSnc")
	@OptionFieldDescription(description = "Enable the SSO mechanism of SNC. If disabeled user/password must be provieded.")
	public boolean isSsoEnabledForSnc = false;

	/**
	 * Path to the X509 logon ticket.
	 */
	@JsonProperty(value = "x509certificatePath")
	@OptionFieldDescription(description = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	/** Include objects in Y.. / Z... namespaces or not. */
	@JsonProperty(value = "includeDefaultCustomNamespace")
	@OptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/** Additional namespaces to include (beside std. namespaces). */
	@JsonProperty(value = "addtionalCustomNamespaces")
	@OptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	/** Schedule string for incremental code change updates. */
	@JsonProperty(value = "incrementalSynchronizationSchedule")
	@OptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after "
			+ "these updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@ScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	/** Schedule string full synchronization. */
	@JsonProperty(value = "fullSynchronizationSchedule")
	@OptionFieldDescription(description = "Schedule full code and Code Inspector results update (for example '0 1 * * *' to trigger "
			+ "full update every night at 01:00)")
	@ScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	/**
	 * Flag indicating whether the full synchronization should be executed asynchronously (using bgRFC or BTC jobs).
	 */
	@JsonProperty(value = "executeFullSynchronizationAsynchronously")
	@OptionFieldDescription(description = "Exceute full update asynchronously. This is recommended for long lasting exports "
			+ "to avoid timeouts and blocking of Melnevo workers.", dependentOptions = "useBgRfcForAsynchronousSynchronization")
	public boolean executeFullSynchronizationAsynchronously = false;

	/**
	 * Flag indicating whether {@link #executeFullSynchronizationAsynchronously} should use bgRFC rather than a BTC job to asynchronously execute the export.
	 */
	@JsonProperty(value = "useBgRfcForAsynchronousSynchronization")
	@OptionFieldDescription(description = "Use background RFC (bgRFC) protocol instead of scheduling a batch (BTC) job in the SAP system. "
			+ "This should be only choosen if batch job scheduling is not possible, e.g. if the SAP user does not have the required authoriztations. "
			+ "As Jobs scheduled with bgRFC are still executed as dialog processes in the SAP system, timeouts are still possible.", dependentOptions = "bgRfcInboundQueue")
	public boolean useBgRfcForAsynchronousSynchronization = false;

	/**
	 * Name of the inbound queue to be used for scheduling the asynchronous export. Only relevant if {@link #useBgRfcForAsynchronousSynchronization} is set. The respective
	 * queue must be configured in the SAP system using transaction SBGRFCCONF.
	 */
	@JsonProperty(value = "bgRfcInboundQueue")
	@OptionFieldDescription(description = "Name of the inbound queue for bgRFC when asynchronous update is enabeled. "
			+ "The respective queue must be configured in the SAP system (transaction SBGRFCCONF)")
	public String bgRfcInboundQueue = "MELNEVO";

	/** Name of SAP code inspector variant. */
	@JsonProperty(value = "codeInspectorVariantName")
	@OptionFieldDescription(description = "Name of the SAP Code Inspector variant for which findings should be uploaded to Melnevo (optional)")
	public String codeInspectorVariantName = "ZCQSE_MELNEVO_DEFAULT";

	/** Name of owner of code inspector variant (for local variants). */
	@JsonProperty(value = "codeInspectorVariantUser")
	@OptionFieldDescription(description = "Name of the owner of the SAP Code Inspector variant, if this is not a global variant (leave empty for global variants)")
	public String codeInspectorVariantUser = "";

	/** Include pattern for code inspector. */
	@JsonProperty(value = "codeInspectorInclude")
	@OptionFieldDescription(description = "Code Inspector include specification, only matching objects will be checked by SAP Code Inspector. "
			+ "Specified as list (comma or line separated) of patterns matching against the object path as in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorInclude = "**.abap";

	/** Exclude pattern for code inspector. */
	@JsonProperty(value = "codeInspectorExclude")
	@OptionFieldDescription(description = "Code Inspector exclude specification, matching objects will not be checked by SAP Code Inspector. "
			+ "Specified as list (comma or line separated) of patterns matching against the object path in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorExclude = "";

	/** Use archive for incremental update. */
	@JsonProperty(value = "enableArchive")
	@OptionFieldDescription(description = "Enable ABAP exports archive.")
	public boolean enableArchive = true;

	/**
	 * Possibility to disable the DDIC objects.
	 */
	@OptionFieldDescription(description = "Include objects in ABAP Dictionary (DDIC)")
	public boolean includeDdicObjects = true;

	/**
	 * Include all objects with modifications.
	 */
	@OptionFieldDescription(description = "Include all objects with modifications")
	public boolean includeModifications = true;

	/** Include programs generated from BW objects. */
	@JsonProperty(value = "includeBwObjects")
	@OptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	/**
	 * Include the full path for all objects in the export files or just for the files that have issues in code inspection.
	 */
	@JsonProperty(value = "includePathsForAllObjects")
	@OptionFieldDescription(description = "Include full path information for all objects (in full export only)")
	public boolean includePathsForAllObjects = false;

	/** Determines whether the code coverage is included in incremental exports. */
	@JsonProperty(value = "addTestCoverageInIncrementalExports")
	@OptionFieldDescription(description = "Include code coverage data in incremental exports")
	public boolean addTestCoverageInIncrementalExports = false;

	/** Determines whether the code coverage is included in full exports. */
	@JsonProperty(value = "addTestCoverageInFullExports")
	@OptionFieldDescription(description = "Include code coverage data in full exports")
	public boolean addTestCoverageInFullExports = false;

	/** Determines whether the test coverage table is cleared during an export. */
	@JsonProperty(value = "clearTestCoverage")
	@OptionFieldDescription(description = "Clear table COVRES after exports with coverage")
	public boolean clearTestCoverage = false;

	/** Additional information / notes for this connection. */
	@JsonProperty(value = "notes")
	@OptionFieldDescription(description = "Description / notes for this connection")
	@MultilineOption
	public String notes = "";

	/**
	 * Gets the X509-Certificate as a String. Reads the certificate from the certificate file formats the certificate in the correct format to be parsed by JCO.
	 *
	 * @return The certificate in a single line, {@code null} if no certificate path is set.
	 * @throws IOException
	 *             If the certificate file cannot be read.
	 */
	public String getX509CertificateString() throws IOException {
		// Empty path means no certificate and yields null, not an empty string.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}
		String certificate = FileSystemUtils.readFile(new File(x509certificatePath));
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	@Override
	public String validate() {
		// Connection settings are irrelevant when only ZIPs are imported, so nothing is validated.
		if (!fetchFromSapSystem) {
			return null;
		}

		// Exactly one of application server and system ID must be set: both empty or both filled
		// are rejected here, before any per-mode check runs, since the two modes are told apart
		// only by whether the application server is blank.
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) or SAP system id (for logon balancing connection).";
		}
		StringJoiner message = new StringJoiner("\n");

		// The mode test matches this guard: a non-blank application server means direct
		// connection, otherwise logon balancing with a non-blank system ID.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}

		validateSncSettings(message);
		validateLogonSettings(message);

		// test format of custom namespace list
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.add("Invalid format of custom namspaces list.");
		}

		validateCodeInspectorSettings(message);

		// anything missing/wrong?
		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/**
	 * Validates ABAP system settings (storage aware). This does not only validate the options, but also creates logons to and tests access to SAP system.
	 */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		// Skips the SAP logon test entirely when fetching is disabled.
		if (!fetchFromSapSystem) {
			return null;
		}
		// The global SAP settings live in the global storage, not in this option, so they are read
		// from there before the connection test.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry.getInstance().getServerOption(
				"sap.abap.global", GlobalSapSystemConnectionOption.class, optionIndex);
		return validate(globalSapOption);
	}

	/**
	 * Validates ABAP system settings against the given global option value, which may be <code>null</code>.
	 */
	/* package */String validate(GlobalSapSystemConnectionOption globalSapOption) {
		// SNC needs the CryptoLib path from the global option, so a missing global option counts
		// as no library; this fails fast before any connection attempt.
		if (isSncEnabled && (globalSapOption == null || StringUtils.isEmpty(globalSapOption.jcoSncLibrary.trim()))) {
			return "If SNC is enabled, path to SAP CryptoLib library must be specified in SAP ABAP System Connections - Global Settings";
		}

		// Only reached when the SNC precondition holds; the field-level validate() is not called
		// on this path.
		return validateConnection(globalSapOption);
	}

	private void validateSncSettings(StringJoiner message) {
		if (isSncEnabled && !JcoUtils.isSecudirSet()) {
			message.add("SNC login is enabled, but environment variable SECUDIR is not set. This environment "
					+ "variable must be set to the direcotry holding 'cred_v2' file. ");
		}

		if (!isSncEnabled && isSsoEnabledForSnc) {
			message.add("Single sign-on requires also to enable Secure Network Communication (SNC)");
		}

		// The certificate is optional: with no path the remaining checks are skipped.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		File certificateFile = new File(x509certificatePath);
		if (!FileSystemUtils.isReadableFile(certificateFile)) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			// Return so an unreadable file yields one message instead of a second read failure.
			return;
		}

		try {
			String certificate = getX509CertificateString();
			// After single-line formatting the certificate must be plain Base64 text with optional
			// trailing padding, for example "MIIB+/x==".
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException e) {
			message.add("IOException occured when trying to access " + x509certificatePath + ": " + e.getMessage());
		}
	}

	private void validateCodeInspectorSettings(StringJoiner message) {
		// Only an empty include pattern is rejected; the default include "**.abap" satisfies this
		// for the default variant name.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code Inspector include pattern must be stated.");
		}
		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}

		// Both pattern lists are parsed only to surface syntax errors; the converted result is
		// discarded.
		try {
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector include pattern list: " + e.getMessage());
		}
		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector exclude pattern list: " + e.getMessage());
		}
	}

	private void validateLogonSettings(StringJoiner message) {
		// Exactly three digits, for example "001"; "1" or "0001" fail.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		// With SSO the user and password are not needed, so their emptiness is not reported; SSO
		// without SNC is reported separately in the SNC checks.
		if (isSsoEnabledForSnc) {
			return;
		}

		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		// logon balancing connection
		if (jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}

		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// The default "00" instance number counts as set, so a logon-balanced setup must clear it
		// explicitly to pass.
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}
	}

	private void validateDirectConnectionSettings(StringJoiner message) {
		// direct connection
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// Exactly two digits, for example "00"; blanks or "0" fail.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is superfluous for direct connection. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	public boolean isDirectConnection() {
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Sets the JCo properties for a validation destination, pings the SAP system and checks that the required RFC functions are available.
	 */
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {

		StringJoiner message = new StringJoiner("\n");

		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();

		// The destination name is derived from host and instance number or message server and
		// port, so identical connection settings reuse the same validation destination.
		String jcoConnectionName = getDestinationName();
		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (RepositoryException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}

		// The ping is tried even if setting the properties failed, so both errors can appear in
		// the message.
		try {
			JCoDestination destination = JcoUtils.getJcoDestination(jcoConnectionName);
			destination.ping();
			validateMelnevoConnectorIsAvailableOnSapSystem(destination, message);
		} catch (JCoException | SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		}

		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/**
	 * Checks the basic export function first; if it is missing, the asynchronous function checks
	 * are skipped since the connector is not deployed at all.
	 */
	private void validateMelnevoConnectorIsAvailableOnSapSystem(JCoDestination destination, StringJoiner message) {
		try {
			JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");
		} catch (SolmeRioException e) {
			message.add("RFC function /CQSE/GET_MELNEVO_EXPORT"
					+ " not available in SAP system. Melnevo Connector for SAP AS ABAP must be deployed on SAP system first.");
			return;
		}

		// The scheduling functions are only needed when the full synchronization runs
		// asynchronously.
		if (!executeFullSynchronizationAsynchronously) {
			return;
		}

		// BTC job scheduling is the default; bgRFC replaces it only when explicitly selected.
		String asynchronusFunctionName = "/CQSE/SCHEDULE_BTC_TS_EXPORT";
		if (useBgRfcForAsynchronousSynchronization) {
			asynchronusFunctionName = "/CQSE/SCHEDULE_ASYNC_TS_EXPORT";
		}
		try {
			JcoUtils.getJcoFunction(destination, asynchronusFunctionName);
		} catch (SolmeRioException e) {
			message.add("RFC function " + asynchronusFunctionName
					+ " not available in SAP system. Melnevo Connector for SAP AS ABAP requires to be updated on the SAP system.");
		}
	}

	/**
	 * Returns if this connection should use a password-based logon.
	 */
	public boolean isPasswordLogon() {
		// Password logon is used unless both SNC and SSO are enabled; SSO alone, without SNC,
		// still means password logon.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	String getDestinationName() {
		if (isDirectConnection()) {
			// For example host "app01" and instance "00" give "VALIDATE_app01_00".
			return makeDestination(jcoAshost, jcoSysnr);
		}
		// For logon balancing the name uses message server and port, for example
		// "VALIDATE_msg.host_3600"; an empty port leaves a trailing "_".
		return makeDestination(jcoMshost, jcoMsserv);
	}

	/**
	 * Create a destination name for the given parts.
	 */
	private static String makeDestination(String... parts) {
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

	/** Does the export for the given update mode include test coverage? */
	public boolean isIncludeTestCoverage(EUpdateMode updateMode) {
		// An update mode that counts as both incremental and full includes coverage if either flag
		// is set.
		return (updateMode.isIncrementalExport() && addTestCoverageInIncrementalExports)
				|| (updateMode.isFullExport() && addTestCoverageInFullExports);
	}
}
