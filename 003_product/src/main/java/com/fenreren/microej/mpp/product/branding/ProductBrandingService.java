package com.fenreren.microej.mpp.product.branding;

import com.fenreren.microej.mpp.branding.IBrandingService;
import com.fenreren.microej.mpp.product.Activator;

/**
 * A OSGI service which gives branding information.
 */
public class ProductBrandingService implements IBrandingService {

	private static final String CONFIG_WELCOME_URL = "WELCOME_URL";

	/*
	 * (non-Javadoc)
	 *
	 * @see com.fenreren.microej.mpp.branding.IBrandingService#getWelcomePageUrl()
	 */
	@Override
	public String getWelcomePageUrl() {

		// Keys are qualified by the plug-in ID, for example
		// "com.fenreren.microej.mpp.product/WELCOME_URL".
		String configKey = String.format("%s/%s", Activator.PLUGIN_ID, CONFIG_WELCOME_URL);
		return Activator.getDefault().getConfiguration(configKey);
	}
}
