package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.MultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Private key for authentication to the Git server.
 * <p>
 * Can be used as follows:
 * <ol>
 * <li>Create a private key and public key with <code>ssh-keygen -m PEM -t rsa &lt;some target file&gt;</code>. When
 * asked to enter a passphrase, use no passphrase! You can also use some other algorithm than rsa if supported by the
 * git server.
 * <li>Paste private key (file
 * <code>&lt;some target file&gt;</code>) into the Melnevo configuration and save it.
 * <li>Paste public key (file <code>&lt;some target file&gt;.pub</code>) into the Git server.
 * </ol>
 */
@OptionCategory(category = EOptionCategory.GIT, orderingHint = 2000)
public class GitPrivateKeyOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@value} */
	public static final String OPTION_NAME = "git.privatekey";

	/** {@value} */
	public static final String OPTION_DESCRIPTION = "Git Private Key";

	/** Private key used to connect to the Git server */
	@MultilineOption
	@JsonProperty("privateKey")
	@OptionFieldDescription(description = "The private key used to connect to the Git server")
	public String privateKey = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No validation is performed, so any text, including an empty one, is accepted as a key.
		return null;
	}

}
