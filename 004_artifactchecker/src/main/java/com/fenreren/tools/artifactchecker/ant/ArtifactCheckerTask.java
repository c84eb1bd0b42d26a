/*
 * Ant task that runs ArtifactChecker on one module. Its attributes configure the wrapped checker
 * and the Ivy settings, and execute then adds optional log4j appenders, gathers skip properties
 * from the project, runs the check in a given or temporary directory, and resets. Both extra
 * appenders react to ERROR-level events: one writes error lines to a file, and one stops the check
 * when haltOnError is set. Every failure is caught and printed, so execute never fails the Ant
 * build. Some settings are cleared after each execution and others persist on the task instance.
 */
package com.fenreren.tools.artifactchecker.ant;

import com.fenreren.tools.artifactchecker.ArtifactChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.PropertySet;

public class ArtifactCheckerTask extends Task {
    /** temporary folder prefix for retrieving the artifact. */
    private static final String TEMP_FOLDER_PREFIX                        = "artifact-checker";

    /** string separator for checker names argument. */
    private static final String CHECKER_NAME_SEPARATOR                    = ",";

    /**
     * Created once per task instance, so checker lists, the retrieve flag and the architecture
     * configurations set through this task persist across executions.
     */
    private final ArtifactChecker _checker;
    private File _ivySettings;
    /**
     * Ivy property context filled from nested property sets, with keys and values stored as
     * strings.
     */
    private final Map<String, String> _context;

    private boolean _haltOnError = false;
    private String _org;
    private String _module;
    private String _branch;
    private String _revConstraint;
    private File baseDir;
    private File _errorOutputFile;
    /**
     * Both appenders exist only for one execute call and are detached in reset.
     */
    private FileAppender _errorFileAppender;
	private Appender _haltOnErrorAppender;

    public ArtifactCheckerTask() {
        this._checker = new ArtifactChecker();
        this._context = new HashMap<>();
    }

    /**
     *
     * @param ivySettings
     *            the ivy settings XML file
     *
     */
    public void setIvySettingsFile(File ivySettings) {
        _ivySettings = ivySettings;
    }

    /**
     *
     * @param org
     *            organization of the module to check
     */
    public void setOrg(String org) {
        this._org = org;
    }

    /**
     *
     * @param module
     *            name of the module to check
     */
    public void setModule(String module) {
        this._module = module;
    }

    public void setBranch(String branch) {
        this._branch = branch;
    }

    public void setRevConstraint(String revConstraint) {
        this._revConstraint = revConstraint;
    }

    public void setErrorOutputFile(File errorOutputFile) {
        this._errorOutputFile = errorOutputFile;
    }

    public File getErrorOutputFile() {
        return _errorOutputFile;
    }

    public void setHaltOnError(boolean value) {
        this._haltOnError = value;
    }

    /**
     * Each nested set adds its properties to the context; a key repeated across sets keeps the
     * later value.
     */
    public void addConfiguredIvySettingsProperties(PropertySet context) {
        for (final Map.Entry<Object, Object> entry : context.getProperties().entrySet()) {
            _context.put(entry.getKey().toString(), entry.getValue().toString());
        }

    }

    public void setDoRetrieve(boolean doRetrieve) {
        _checker.setDoRetrieve(doRetrieve);
    }

    /**
     * Splits on commas only, with no trimming, and each piece must equal a checker name exactly;
     * for example, a,b gives a and b.
     */
    public void setCheckers(String checkers) {
        _checker.setCheckersNames(checkers.split(CHECKER_NAME_SEPARATOR));
    }

    public void setExcludeCheckers(String checkers) {
        _checker.setExcludeCheckersNames(checkers.split(CHECKER_NAME_SEPARATOR));
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    public boolean isCheckAsV2Module() {
        return _checker.isCheckAsV2Module();
    }

    public void setCheckAsV2Module(boolean checkAsV2Module) {
        _checker.setCheckAsV2Module(checkAsV2Module);
    }

    public void setArchitectureConfigurations(String confs) {
        _checker.setArchitectureConfigurations(confs);
    }

    @Override
    public void execute() throws BuildException {
        try {
            super.execute();

            // Adds a file appender whose ERROR-to-ERROR range filter lets only error-level lines
            // into the given file, in the same layout as the console.
            if (_errorOutputFile!=null) {
                final Logger logger = LogManager.getRootLogger();
                final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
                final Configuration configuration = loggerContext.getConfiguration();
                final LoggerConfig loggerConfig = configuration.getLoggerConfig(logger.getName());
                final LevelRangeFilter rangeFilter = LevelRangeFilter.createFilter(Level.ERROR, Level.ERROR, null, null);
                _errorFileAppender = FileAppender.newBuilder().setName("errors").setConfiguration(configuration).setLayout(PatternLayout.newBuilder().withPattern(ArtifactChecker.LOGGING_PATTERN_LAYOUT).build()).withFileName(_errorOutputFile.getAbsolutePath()).build();
                _errorFileAppender.addFilter(rangeFilter);
                _errorFileAppender.start();

                configuration.addAppender(_errorFileAppender);
                loggerConfig.addAppender(_errorFileAppender, Level.ERROR, rangeFilter);
                loggerContext.updateLoggers(configuration);
            }

            if (_haltOnError) {
            	final Logger logger = LogManager.getRootLogger();
                final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
                final Configuration configuration = loggerContext.getConfiguration();
                final LoggerConfig loggerConfig = configuration.getLoggerConfig(logger.getName());

            	// Appender that prints nothing and throws on any ERROR event. Because it does not
            	// ignore exceptions, the failure leaves the logging call inside the check and ends
            	// the remaining checks.
            	_haltOnErrorAppender = new AbstractAppender("Null", null, null, false, null) {
					@Override
					public void append(LogEvent event) {
						if (event.getLevel().equals(Level.ERROR)) {
							throw new BuildException("An error occurred during artifact check. See output for information.");
						}
					}
				};
				_haltOnErrorAppender.start();

                configuration.addAppender(_haltOnErrorAppender);
                loggerConfig.addAppender(_haltOnErrorAppender, Level.ERROR, null);
                loggerContext.updateLoggers(configuration);
            }

            // Must come before check, which loads these static settings when retrieving.
            ArtifactChecker.setIvySettings(_ivySettings, _context);

            // build skip checkers list from project properties
            List<String> skipProperties = new LinkedList<>();
            final Hashtable<String, Object> properties = getProject().getProperties();

            // Collects names such as skip.foo.checker or skip.foo.module#org#module#rev.checker.
            // Any value other than the exact string false counts as a skip, so both true and yes
            // skip the checker.
            for (final String property : properties.keySet()) {
                if (property.startsWith(ArtifactChecker.CHECKER_SKIP_PREFIX) && property.endsWith(ArtifactChecker.CHECKER_SKIP_SUFFIX)) {
                    final String value = properties.get(property).toString();

                    if (!value.equals("false")) {
                        skipProperties.add(property);
                    }
                }
            }

            // check
            File artifactDirectory = baseDir;
            boolean useBasedir = true;

            try {
                // Without a base dir, artifacts go to a fresh temporary directory that the finally
                // block deletes; a given base dir is left in place.
                if (artifactDirectory == null) {
                    artifactDirectory = Files.createTempDirectory(TEMP_FOLDER_PREFIX).toFile();

                    useBasedir = false;
                }

                _checker.check(_org, _module, _branch, _revConstraint, skipProperties, artifactDirectory);
            } catch (Exception e) {
                // Any check failure becomes a BuildException, which the outer catch then prints.
                throw new BuildException(e.getMessage(), e);

            } finally {
                // temp folder exists and was not provided in base dir
                if (!useBasedir) {
                    // delete folder
                    try {
						FileUtils.deleteDirectory(artifactDirectory);

					} catch (IOException e) {
						throw new BuildException(e.getMessage(), e);
					}
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();// disable ant error and never stop build
        } finally {
            // Runs after every execution, successful or not, so the appenders never outlive the
            // call.
            reset();
        }
    }

    /**
     * Clears the module coordinates, both log appenders, the error file, haltOnError and the V2
     * flag. The Ivy settings, context, base dir and checker selections are kept for the next
     * execution.
     */
    private void reset() {
        this._revConstraint = null;
        this._branch = null;
        this._module = null;
        this._org = null;

        final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        final Configuration configuration = loggerContext.getConfiguration();
        final LoggerConfig loggerConfig = configuration.getLoggerConfig(LogManager.getRootLogger().getName());

        if (_errorFileAppender!=null) {
            loggerConfig.removeAppender(_errorFileAppender.getName());
            _errorFileAppender.stop();
            _errorFileAppender=null;
        }
        if (_haltOnErrorAppender!=null) {
            loggerConfig.removeAppender(_haltOnErrorAppender.getName());
            _haltOnErrorAppender.stop();
            _haltOnErrorAppender=null;
        }
        // Applies the appender removal to the loggers already in use.
        loggerContext.updateLoggers(configuration);

        this._errorOutputFile = null;
        this._haltOnError = false;

        if(_checker != null){
            _checker.setCheckAsV2Module(false);
        }
    }

    public boolean isArchitectureModule(String org, String name){
        return ArtifactChecker.isArchitectureModule(org, name);
    }

}
