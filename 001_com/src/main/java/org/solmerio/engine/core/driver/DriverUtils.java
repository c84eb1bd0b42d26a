package org.solmerio.engine.core.driver;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/** Utilities for the command line tools of the engine. */
public class DriverUtils {

	/** Sets up logging of a command line tool: messages of level INFO and above go to the console. */
	public static void initLogger() {
		// Only the root level changes; loggers with their own configured level keep it.
		Configurator.setRootLevel(Level.INFO);
	}
}
