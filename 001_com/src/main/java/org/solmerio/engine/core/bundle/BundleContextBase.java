package org.solmerio.engine.core.bundle;

/**
 * Base class of the context of a bundle of the engine. A bundle creates its context once at start
 * and registers its indexes, options, configurations, loaders and migrators there.
 */
public abstract class BundleContextBase {
	// marker base class
}
