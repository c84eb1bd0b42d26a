/*
 * Creates branding services on request: each call naming IBrandingService, or a type it extends,
 * gets a new ProductBrandingService, and every other request gets null.
 */
package com.fenreren.microej.mpp.product.branding;

import com.fenreren.microej.mpp.branding.IBrandingService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * A factory for {@link ProductBrandingService}s.
 */
public class BrandingServiceFactory extends AbstractServiceFactory {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.services.IServiceFactory#create(java.lang.Class,
	 * org.eclipse.ui.services.IServiceLocator,
	 * org.eclipse.ui.services.IServiceLocator)
	 */
	@Override
	public Object create(final Class serviceInterface, final IServiceLocator parentLocator,
			final IServiceLocator locator) {

		// The test runs from the requested type, so asking for Object also matches and receives
		// the branding service.
		if (serviceInterface.isAssignableFrom(IBrandingService.class)) {
			return new ProductBrandingService();
		}

		return null;
	}

}
