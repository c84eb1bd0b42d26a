package com.fenreren.microej.mpp.branding;

/**
 * Service to provide some custom elements to some existing views (Welcome page with Product-specific
 * branding, ...).
 */
public interface IBrandingService {

	/**
	 * Get the URL of the Welcome Page.
	 *
	 * @return the URL of the Welcome Page
	 */
	String getWelcomePageUrl();

}
