package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option holding the URL under which users reach this instance; used to
 * build links in mails, commit statuses and web hooks.
 */
public class BaseUrlOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.base.url";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "Base URL";

	/** The base URL, e.g. "https://melnevo.example.com/". */
	@JsonProperty("baseUrl")
	@OptionFieldDescription(description = "The URL under which users reach this instance, e.g. https://melnevo.example.com/. Used for links in notifications and for web hooks.")
	public String baseUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An empty or missing URL passes validation because it means no base URL is configured;
		// getBaseUrl then returns null.
		if (baseUrl == null || baseUrl.trim().isEmpty()) {
			return null;
		}
		try {
			// Trimmed in the same way as in getBaseUrl, so surrounding spaces do not make a valid
			// URL fail.
			URI uri = new URI(baseUrl.trim());
			if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
				return "The base URL must start with http:// or https://";
			}
			// A URI without an authority, such as "https:/path", parses without error but has no
			// host.
			if (uri.getHost() == null) {
				return "The base URL must contain a host";
			}
		} catch (URISyntaxException e) {
			return "Invalid base URL: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Returns the configured base URL, always ending with a slash, or null if no
	 * base URL is configured.
	 */
	public static String getBaseUrl(ServerOptionIndex serverOptionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, BaseUrlOption.class,
				serverOptionIndex);
		if (option == null || option.baseUrl == null || option.baseUrl.trim().isEmpty()) {
			return null;
		}
		String baseUrl = option.baseUrl.trim();
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return baseUrl;
	}

	/** Same as {@link #getBaseUrl(ServerOptionIndex)}, reading the option index of the global storage system. */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return getBaseUrl(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
	}
}
