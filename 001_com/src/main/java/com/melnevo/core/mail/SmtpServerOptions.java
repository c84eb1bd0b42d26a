package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Server option with the SMTP server that mails are sent through. */
public class SmtpServerOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.smtp";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "SMTP Server";

	/** Default SMTP port. */
	public static final int DEFAULT_PORT = 25;

	/** Host name of the SMTP server; mails are not sent if it is empty. */
	@JsonProperty("host")
	@OptionFieldDescription(description = "Host name of the SMTP server. Leave empty to send no mails.")
	public String host = "";

	/** Port of the SMTP server. */
	@JsonProperty("port")
	@OptionFieldDescription(description = "Port of the SMTP server.")
	public int port = DEFAULT_PORT;

	/** User name for the SMTP server; no authentication if empty. */
	@JsonProperty("username")
	@OptionFieldDescription(description = "User name for the SMTP server. Leave empty if the server needs no authentication.")
	public String username = "";

	/** Password for the SMTP server. */
	@JsonProperty("password")
	@OptionFieldDescription(description = "Password for the SMTP server.")
	public String password = "";

	/** Address the mails are sent from. */
	@JsonProperty("sender")
	@OptionFieldDescription(description = "Address the mails are sent from.")
	public String sender = "";

	/** Whether the connection is encrypted from the start (SMTPS). */
	@JsonProperty("useSsl")
	@OptionFieldDescription(description = "Connect with SSL/TLS from the start (SMTPS, usually port 465).")
	public boolean useSsl = false;

	/** Whether the connection is upgraded with STARTTLS. */
	@JsonProperty("useStartTls")
	@OptionFieldDescription(description = "Upgrade the connection with STARTTLS (usually port 587).")
	public boolean useStartTls = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// The port is checked first, so a port outside 1 to 65535 is rejected even when no host is
		// set.
		if (port <= 0 || port > 65535) {
			return "The port must be between 1 and 65535";
		}
		// A sender is required only once a host is set, and the check just looks for an @. An
		// unconfigured server may keep the empty default.
		if (host != null && !host.trim().isEmpty() && (sender == null || !sender.contains("@"))) {
			return "Please give a valid sender address";
		}
		// The two are exclusive: useSsl selects the smtps transport from the start, while
		// useStartTls upgrades a plain smtp connection.
		if (useSsl && useStartTls) {
			return "SSL and STARTTLS can not be used together";
		}
		// Null means the options are valid.
		return null;
	}
}
