package org.solmerio.engine.core.bundle;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of the context of a bundle of the engine. A bundle creates its context once at start
 * and registers its indexes, options, configurations, loaders and migrators there.
 */
public abstract class BundleContextBase {

	/**
	 * Asserts that the context instance of a bundle was created, i.e. that the bundle was started
	 * before its context is asked for.
	 */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		// A null instance means the bundle's start never created the context, so this fails with
		// that cause.
		CCSMAssert.isNotNull(instance, "The bundle context was not created; the bundle was not started.");
	}
}
