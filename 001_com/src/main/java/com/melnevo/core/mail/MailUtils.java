package com.melnevo.core.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Sends mails through the SMTP server of the {@link SmtpServerOptions}. */
public class MailUtils {

	/** Timeout for connecting to and talking with the SMTP server. */
	private static final String TIMEOUT_MILLIS = "60000";

	/** Encoding of subjects and bodies. */
	private static final String CHARSET = "UTF-8";

	/** The SMTP server options. */
	private final SmtpServerOptions options;

	/** Constructor. */
	public MailUtils(SmtpServerOptions options) {
		this.options = options;
	}

	/**
	 * Creates the mail utils for the SMTP server configured in the given global
	 * storage system.
	 *
	 * @throws MailException if no SMTP server is configured.
	 */
	public static MailUtils createMailUtils(SchemaAwareStorageSystem globalStorageSystem)
			throws MailException, StorageException {
		SmtpServerOptions options = getMailOptions(globalStorageSystem);
		// A host of only whitespace counts as missing. createSession trims the host, so padding
		// around a real name is tolerated.
		if (options == null || isEmpty(options.host)) {
			throw new MailException("No SMTP server is configured.");
		}
		return new MailUtils(options);
	}

	/** Returns the SMTP server options or null if none are stored. */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(SmtpServerOptions.OPTION_NAME,
				SmtpServerOptions.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
	}

	/** Returns the notification option, the default one if none is stored. */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		MailNotificationOption option = ServerOptionRegistry.getInstance()
				.getServerOption(MailNotificationOption.OPTION_NAME, MailNotificationOption.class, serverOptionIndex);
		// Without a stored option, mails are on, because the new option defaults to activated.
		if (option == null) {
			return new MailNotificationOption();
		}
		return option;
	}

	/**
	 * Sends a mail with the given HTML content to the given recipients. Nothing is
	 * sent if notification mails are switched off or the instance runs in shadow
	 * mode (as read from the given global storage system).
	 *
	 * @throws MailException if the mail can not be sent.
	 */
	public void sendHtmlMail(Collection<String> recipients, String subject, String htmlContent,
			SchemaAwareStorageSystem globalStorageSystem) throws MailException {
		try {
			// The option and shadow mode are read anew for each mail, so switching them takes
			// effect without new MailUtils. These checks run before the recipient check, so a
			// storage failure is thrown even when nobody would get the mail.
			if (!getNotificationOption(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null)).isMailsActivated
					|| ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
				return;
			}
		} catch (StorageException e) {
			throw new MailException("Could not read the mail options: " + e.getMessage(), e);
		}
		// An empty recipient list sends nothing and raises no error.
		if (recipients.isEmpty()) {
			return;
		}

		try {
			MimeMessage message = new MimeMessage(createSession());
			// A malformed sender fails here as an AddressException, a MessagingException, and is
			// reported as MailException.
			message.setFrom(new InternetAddress(options.sender));
			message.setRecipients(Message.RecipientType.TO, parseAddresses(recipients));
			message.setSubject(subject, CHARSET);
			message.setSentDate(new Date());
			// The html subtype makes the body text/html in UTF-8.
			message.setText(htmlContent, CHARSET, "html");
			// Transport.send opens and closes its own connection for each mail.
			Transport.send(message);
		} catch (MessagingException e) {
			throw new MailException("Sending mail '" + subject + "' via " + options.host + ":" + options.port
					+ " failed: " + e.getMessage(), e);
		}
	}

	/** Parses the recipient addresses. */
	private static InternetAddress[] parseAddresses(Collection<String> recipients) throws AddressException {
		List<InternetAddress> addresses = new ArrayList<>();
		for (String recipient : recipients) {
			// Parsing is strict, so one malformed recipient aborts the whole mail before anything
			// is sent.
			addresses.add(new InternetAddress(recipient, true));
		}
		return addresses.toArray(new InternetAddress[0]);
	}

	/** Creates the mail session for the SMTP server. */
	private Session createSession() {
		// With SSL every property below is keyed under mail.smtps., not mail.smtp., since JavaMail
		// reads only the prefix of the protocol in use.
		String protocol = "smtp";
		if (options.useSsl) {
			protocol = "smtps";
		}
		String prefix = "mail." + protocol + ".";
		Properties properties = new Properties();
		properties.setProperty("mail.transport.protocol", protocol);
		// This maps internet addresses to the same transport, which Transport.send picks for the
		// recipients.
		properties.setProperty("mail.transport.protocol.rfc822", protocol);
		properties.setProperty(prefix + "host", options.host.trim());
		properties.setProperty(prefix + "port", String.valueOf(options.port));
		// Connecting, reading and writing each time out after 60000 ms, so a hung server fails the
		// send after a minute instead of blocking it.
		properties.setProperty(prefix + "connectiontimeout", TIMEOUT_MILLIS);
		properties.setProperty(prefix + "timeout", TIMEOUT_MILLIS);
		properties.setProperty(prefix + "writetimeout", TIMEOUT_MILLIS);
		if (options.useStartTls) {
			properties.setProperty(prefix + "starttls.enable", "true");
			// STARTTLS is required as well as enabled, so a server that does not offer it fails
			// the send instead of falling back to plain text.
			properties.setProperty(prefix + "starttls.required", "true");
		}
		// A blank user name means no authentication, and the password is then ignored.
		if (isEmpty(options.username)) {
			return Session.getInstance(properties);
		}
		properties.setProperty(prefix + "auth", "true");
		return Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(options.username, options.password);
			}
		});
	}

	private static boolean isEmpty(String value) {
		// Null and whitespace-only values both count as empty.
		return value == null || value.trim().isEmpty();
	}

	/** Thrown if a mail can not be sent. */
	public static class MailException extends Exception {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public MailException(String message) {
			super(message);
		}

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
