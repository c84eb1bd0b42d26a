package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Server option that switches notification mails on or off. */
public class MailNotificationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.mail.notifications";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "Mail Notifications";

	/** Whether notification mails are sent. */
	@JsonProperty("isMailsActivated")
	@OptionFieldDescription(description = "Send notification mails (requires a configured SMTP server).")
	public boolean isMailsActivated = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// This option is always valid, since a boolean holds no bad value. A server without a
		// stored option sends mails, because the field defaults to true.
		return null;
	}
}
