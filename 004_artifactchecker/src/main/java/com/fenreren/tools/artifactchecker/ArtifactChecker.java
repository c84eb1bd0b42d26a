/*
 * Checks one module revision. When retrieval is on, it first resolves the revision and retrieves
 * the module's artifacts through the shared IvyEngine into a base directory. It then runs each
 * checker selected by CheckerRegistry against that directory and logs every error message a
 * checker reports. The Ivy settings file and context are static and shared by all instances, and
 * setIvySettings must run before check when retrieval is on, because loadIvySettings reads them.
 * Skip names for each checker are built from the checker name and module coordinates and matched
 * against the list the caller passes. The static helpers classify modules by organization prefix
 * and name suffix.
 */
package com.fenreren.tools.artifactchecker;

import com.fenreren.tools.artifactchecker.checker.AbstractChecker;
import com.fenreren.tools.ivy.IvyEngine;
import com.fenreren.tools.ivy.IvyEngineException;
import com.fenreren.tools.ivy.option.IvyRetrieveOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class ArtifactChecker {
	/** pattern layout for console logger. */
	public static final String LOGGING_PATTERN_LAYOUT        = "%d{yyyy-MM-dd} [%-5p] %m%n";

	/** property prefix for skipping a checker. */
	public static final String CHECKER_SKIP_PREFIX           = "skip.";

	/** property sequence in the middle of the property name to skip a checker on a module-specific base. */
	public static final String CHECKER_SKIP_MODULE_PREFIX    = ".module#";

	/** property sufix for skipping a checker. */
	public static final String CHECKER_SKIP_SUFFIX           = ".checker";

	/** property module-independent checker skipping format. */
	public static final String CHECKER_SKIP_FORMAT           = CHECKER_SKIP_PREFIX + "%s" + CHECKER_SKIP_SUFFIX;

	/** specific module checker skipping sub-format. */
	public static final String CHECKER_SKIP_MODULE_SUBFORMAT = CHECKER_SKIP_MODULE_PREFIX + "%s#%s#%s";

	/** root logger, lazily configured with a console appender. */
	private static Logger LOGGER;

	/**
	 * Ivy retrieve pattern: each artifact lands directly in the base directory as its name, an
	 * optional -classifier, then its extension, with no subfolders.
	 */
	private static final String RETRIEVE_PATTERN = "[artifact](-[classifier]).[ext]";

	/**
	 * Static, so every ArtifactChecker instance shares it; only loadIvySettings reads it, and
	 * check calls that only when retrieval is on.
	 */
	private static File _ivySettingsFile;
	private static Map<String, String> _context;

	/**
	 * When false, check neither resolves nor retrieves, so the revision argument is used as given
	 * and checkers see whatever basedir already holds.
	 */
	private boolean doRetrieve = true;
	private boolean checkAsV2Module = false;
	/**
	 * Ivy configurations to retrieve; applied only to modules that isArchitectureModule accepts,
	 * and null keeps the retrieve options' default.
	 */
	private String architectureConfigurations = null;

	/**
	 * Include and exclude name lists handed to CheckerRegistry; null means no filter on that side.
	 */
	private String[] checkersNames;
	private String[] excludeCheckersNames;

	/**
	 * Calls getLogger so the console appender is in place before the first message.
	 */
	public ArtifactChecker() {
		getLogger();

		getLogger().info(String.format("[*] New artifact checker instantiated"));
	}

	/**
	 * Configures the root logger on the first call only: level INFO, all earlier appenders
	 * detached, and one console appender using LOGGING_PATTERN_LAYOUT; later calls return the
	 * cached logger.
	 */
	public static Logger getLogger() {
		if (LOGGER==null) {
			LOGGER = LogManager.getRootLogger();

			final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
			final Configuration configuration = loggerContext.getConfiguration();
			final LoggerConfig loggerConfig = configuration.getLoggerConfig(LOGGER.getName());
			loggerConfig.setLevel(Level.INFO);
			// Detaches every appender already on the root config, so the console appender added
			// below is its only output at this point.
			loggerConfig.getAppenders().forEach((k,v) -> loggerConfig.removeAppender(v.getName()));
			final PatternLayout layout = PatternLayout.newBuilder().withPattern(LOGGING_PATTERN_LAYOUT).build();
			final Appender appender = ConsoleAppender.newBuilder().setName("console").setConfiguration(configuration).setLayout(layout).build();
			appender.start();
			
			configuration.addAppender(appender);
			loggerConfig.addAppender(appender, Level.INFO, null);
			// Needed so loggers that already exist pick up the changed configuration.
			loggerContext.updateLoggers(configuration);
		}

		return LOGGER;
	}

	public static void setIvySettings(final File ivySettings, final Map<String, String> context) {
		_ivySettingsFile = ivySettings;
		_context = context;
	}

	/**
	 * Pushes the static settings into the shared IvyEngine; if setIvySettings was never called,
	 * both values passed are null.
	 */
	public static void loadIvySettings() throws IvyEngineException {
		IvyEngine.getIvyEngine().setIvySettingsFile(_ivySettingsFile);
		IvyEngine.getIvyEngine().setContext(_context);
	}

	public void setDoRetrieve(boolean doRetrieve) {
		this.doRetrieve = doRetrieve;
	}

	public void setCheckersNames(String[] checkersNames) {
		this.checkersNames = checkersNames;
	}

	public void setExcludeCheckersNames(String[] checkersNames) {
		this.excludeCheckersNames = checkersNames;
	}

	public boolean isCheckAsV2Module() {
		return checkAsV2Module;
	}

	public void setCheckAsV2Module(boolean checkAsV2Module) {
		this.checkAsV2Module = checkAsV2Module;
	}

	public void setArchitectureConfigurations(String confs) {
		architectureConfigurations = confs;
	}

	/**
	 * Example: with retrieval on and a revision constraint that resolves to 1.2.0, the skip names
	 * and every checker receive 1.2.0 instead of the constraint. A CheckerException from one
	 * checker is logged message by message, and the loop goes on to the next checker.
	 */
	public void check(String org, String module, String branch, String revision, List<String> checkersToSkip, File basedir) throws IvyEngineException, IOException, CheckerException {
		Logger logger = getLogger();

		final ModuleRevisionId mrid = IvyEngine.getIvyEngine().getModuleRevisionId(org, module, branch, revision);

		logger.info(String.format("[*] Checking %s", mrid.toString()));

		if (doRetrieve) {
			loadIvySettings();

			// check revision and get real value

			final ModuleDescriptor md = IvyEngine.getIvyEngine().findRevision(mrid);
			// A module that cannot be resolved aborts the whole check before any checker runs.
			if (md==null) {
				throw new CheckerException(String.format("Cannot resolve %s", mrid.toString()));

			} else {
				revision=md.getResolvedModuleRevisionId().getRevision();

				logger.info(String.format("[>] %s real revision is %s", mrid.toString(), revision));
			}

			// retrieve module

			IvyRetrieveOptions options = new IvyRetrieveOptions();
			// Non-transitive, so only the module's own artifacts are retrieved, not its
			// dependencies.
			options.setTransitive(false);
			options.setRetrievePattern(RETRIEVE_PATTERN);
			options.setRetrieveAsV2Module(checkAsV2Module);
			if(isArchitectureModule(org, module)){
				final String architectureConfigurations = this.architectureConfigurations;
				if(architectureConfigurations != null){
					options.setConfs(architectureConfigurations);
				}
			}

			IvyEngine.getIvyEngine().retrieve(mrid, basedir, options);
		}

		// retrieve checkers

		List<Checker> checkers = CheckerRegistry.getCheckers(checkersNames, excludeCheckersNames);
		// Joins the selected names with commas for the log line below.
		StringBuilder sb = new StringBuilder();

		for (Checker c : checkers) {
			if (sb.length()>0) {
				sb.append(',');
			}

			sb.append(c.getName());
		}

		getLogger().info(String.format("[+] Selected checkers list: '%s'", sb.toString()));

		for (Checker checker : checkers) {
			// Gives AbstractChecker subclasses a reference back to this instance, so they can read
			// its settings.
			if (checker instanceof AbstractChecker) {
				((AbstractChecker) checker).setArtifactChecker(this);
			}

			final String checkerName = checker.getName();
			final String skipProperty = String.format(CHECKER_SKIP_FORMAT, checkerName);
			// Example: checker foo on org a.b, module m, revision 1.0 gives skip.foo.checker above
			// and skip.foo.module#a.b#m#1.0.checker here. Matching is exact, so when retrieval is
			// on the revision in the property must be the resolved one.
			final String skipModuleProperty = String.format(CHECKER_SKIP_FORMAT, (checkerName+String.format(CHECKER_SKIP_MODULE_SUBFORMAT, org, module, revision)));

			if (checkSkip(checkerName, skipProperty, checkersToSkip) || checkSkip(checkerName, skipModuleProperty, checkersToSkip)) {
				// skipped
				continue;
			}

			// A checker that rejects the module is logged at warn level and is not validated.
			if (!checker.accept(org, module, branch, revision)) {
				logger.warn(String.format("[~] checker %s skipped (not accepting artifact)", checkerName));

			} else if (checker.accept(org, module, branch, revision)) {
				try {
					checker.validate(org, module, branch, revision, revision, basedir);
	
				} catch (CheckerException e) {
					// Logs the error messages and moves on to the next checker instead of
					// rethrowing.
					logException(checker, e, mrid);
				}
			}
		}
	}

	/**
	 * Exact string match against the caller's list; a hit is logged as a warning that names the
	 * property.
	 */
	private boolean checkSkip(String checkerName, String property, List<String> checkersToSkip) {
		if (checkersToSkip.contains(property)) {
			getLogger().warn(String.format("[~] checker %s skipped (by user option '" + property + "')", checkerName));

			return true;
		}

		return false;
	}

	/**
	 * True for organizations under the architecture prefix, except module names ending in -pack,
	 * -mock or -impl; for example, a module named x-mock in that organization gives false.
	 */
	public static boolean isArchitectureModule(String org, String name){
		return isArchitectureModuleOrganization(org) && !isPackModuleName(name) && !isMockModuleName(name) && !isFoundationLibraryImplModuleName(name);
	}

	public static boolean isArchitectureModuleOrganization(String org){
		return isModuleOrganization(org, "com.microej.architecture");
	}

    /**
     * Matches the prefix itself or any sub-organization. For prefix ej.api, ej.api and ej.api.x
     * match but ej.apix does not, because a dot must follow the prefix.
     */
    private static boolean isModuleOrganization(String org, String prefix) {
		return org.equals(prefix)
			|| org.startsWith(prefix + '.');
    }

	public static boolean isToolModuleOrganization(String org) {
		return isModuleOrganization(org, "ej.tool")
			|| isModuleOrganization(org, "com.microej.tool");
	}

	/**
	 * A module counts as a potential add-on library unless its organization is a foundation API,
	 * pack, architecture or tool one, or its name ends in -pack.
	 */
	public static boolean isPotentialAddonLibrary(String org, String module) {
		return !isFoundationLibraryAPIModuleOrganization(org)
			&& !isPackModuleOrganization(org) && !isPackModuleName(module)
			&& !isArchitectureModuleOrganization(org)
			&& !isToolModuleOrganization(org);
	}

	public static boolean isFoundationLibraryAPIModuleOrganization(String org) {
		return isModuleOrganization(org, "ej.api")
			|| isModuleOrganization(org, "com.microej.api");
	}

	public static boolean isPackModuleOrganization(String org) {
		return isModuleOrganization(org, "com.microej.pack");
	}

	public static boolean isPackModuleName(String name) {
		return name.endsWith("-pack");
	}

	public static boolean isMockModuleName(String name) {
		return name.endsWith("-mock");
	}

	public static boolean isFoundationLibraryImplModuleName(String name) {
		return name.endsWith("-impl");
	}

    /**
     * Writes one error line per message in the exception, each tagged with the checker name and
     * module id; an exception carrying three messages logs three lines.
     */
    private void logException(final Checker checker, final CheckerException e, final ModuleRevisionId mrid) throws IOException {
        for (final String errorMessage : e.getMessages()) {
            String message = String.format("[x] [%s] %s: %s", checker.getName(), mrid.toString(), errorMessage);

            getLogger().error(message);
        }
    }

	public String getArchitectureConfigurations() {
		return architectureConfigurations;
	}
}
