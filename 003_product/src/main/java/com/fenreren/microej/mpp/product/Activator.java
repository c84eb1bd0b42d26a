package com.fenreren.microej.mpp.product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/** Configuration file */
	private static final String CONFIG_FILE = "/config.ini";

	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenreren.microej.mpp.product"; //$NON-NLS-1$

	// The shared instance
	private static Activator PLUGIN;

	private Properties configurations;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		// The superclass must start before the instance is published and the configuration is
		// loaded, since a failed load logs through this plug-in.
		super.start(context);
		PLUGIN = this;

		loadConfiguration();
	}

	/*  (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault() returns null once stopping begins.
		PLUGIN = null;
		super.stop(context);
	}

	/**
	 * Log info message with the current plug-in.
	 *
	 * @param message
	 *            the message.
	 */
	public void logInfo(final String message) {
		// Logs through the shared instance, not this one, so it only works between start and stop.
		PLUGIN.getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/**
	 * Log error message with the current plug-in.
	 *
	 * @param message
	 *            the message.
	 */
	public void logError(final String message) {
		PLUGIN.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	/**
	 * Log error with the current plug-in.
	 *
	 * @param message
	 *                  the message.
	 * @param exception
	 *                  the exception.
	 */
	public void logError(final String message, final Throwable exception) {
		PLUGIN.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, exception));
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return PLUGIN;
	}

	/**
	 * Returns the configuration value for the given key.
	 *
	 * @param key
	 *                the key for desired value.
	 * @return the value, or null if not found.
	 */
	public String getConfiguration(final String key) {

		// Throws NullPointerException if called before start has loaded the configuration.
		return this.configurations.getProperty(key);
	}

	/**
	 * Reads the configuration file and sets the configurations.
	 */
	private void loadConfiguration() {

		this.configurations = new Properties();

		// The path is absolute, so it is resolved from the root of this class's class loader.
		try (InputStream inputStream = Activator.this.getClass().getResourceAsStream(CONFIG_FILE);) {
			this.configurations.load(inputStream);
		} catch (IOException exception) {
			// On a read failure the configuration stays empty, so every lookup returns null.
			logError(String.format("Cannot load file '%s'", CONFIG_FILE), exception);
		}
	}
}
