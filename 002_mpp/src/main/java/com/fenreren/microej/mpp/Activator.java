package com.fenreren.microej.mpp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Eclipse plug-in activator that keeps the single running instance in a static field and loads
 * branding settings from the bundled config file when the bundle starts.
 */
public class Activator extends AbstractUIPlugin {
	/**
	 * Config file path
	 */
	private static final String CONFIG_FILE = "/config.ini";
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenreren.microej.mpp"; //$NON-NLS-1$
	
	/** Branding configuration names */
	public static final String CONFIG_PRODUCT_NAME = "productName";
	public static final String CONFIG_PROVIDER_NAME = "providerName";
	public static final String CONFIG_PROVIDER_PRODUCTS_URL = "providerProductsUrl";

	// The shared instance
	private static Activator PLUGIN;
	
	private Properties configurations;

	/**
	 * The constructor
	 */
	public Activator() {
		// Nothing
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set before the configuration is loaded so that logError, which
		// goes through PLUGIN, works if the config file cannot be read.
		PLUGIN = this;
		
		// Load config file
		loadConfiguration();
		
		// Configure the Update Repository Settings
		UpdateRepositoriesSettings.configure();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops so getDefault() returns null once shutdown begins;
		// the log methods go through PLUGIN and would then fail.
		PLUGIN = null;
		super.stop(context);
	}

	public void logInfo(String message) {
		PLUGIN.getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	public void logError(String message) {
		PLUGIN.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public void logWarning(String message) {
		PLUGIN.getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, message));
	}

	public void logError(String message, Throwable cause) {
		PLUGIN.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}

	/**
	 * Gets the value of the specified config parameter
	 * 
	 * @param name name of the configuration parameter to retrieve
	 * @return the associated value, may be null
	 */
	public String getConfiguration(String name){
		// Returns null for any name missing from the config file; configurations is only set by
		// start(), so calling this before start() fails.
		return this.configurations.getProperty(name);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return PLUGIN;
	}

	/**
	 * Loads properties from config file
	 */
	private void loadConfiguration() {
		this.configurations = new Properties();
		// getResourceAsStream returns null when the file is absent from the bundle.
		try (InputStream file = getClass().getResourceAsStream(CONFIG_FILE)) {
			this.configurations.load(file);
		} catch (IOException e) {
			logError(String.format("Cannot load file '%s'", CONFIG_FILE), e);
		}
		
		// The running product's name, when there is one, replaces any productName read from the
		// config file, since it is put afterwards.
		IProduct product = Platform.getProduct();
		if (product != null) {
			this.configurations.put(CONFIG_PRODUCT_NAME, product.getName());
		}
	}
}
