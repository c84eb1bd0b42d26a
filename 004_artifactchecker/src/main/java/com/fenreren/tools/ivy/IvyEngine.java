package com.fenreren.tools.ivy;

import com.fenreren.tools.ivy.option.IvyRetrieveOptions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.LogOptions;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.core.retrieve.RetrieveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.DefaultMessageLogger;
import org.apache.ivy.util.Message;

/**
 * Thin engine over Apache Ivy: loads the settings with a property context, finds module
 * revisions and retrieves modules into a folder.
 */
public class IvyEngine {

	/**
	 * One engine per JVM: settings file and context set by any caller apply to every other caller.
	 */
	private static final IvyEngine INSTANCE = new IvyEngine();

	private File ivySettingsFile;
	private Map<String, String> context = Collections.emptyMap();

	/** Ivy instance for the current settings and context; loaded on first use. */
	private Ivy ivy;

	private IvyEngine() {
	}

	/**
	 * @return the engine shared by the whole JVM
	 */
	public static IvyEngine getIvyEngine() {
		return INSTANCE;
	}

	/**
	 * Sets the Ivy settings file; settings are loaded again on next use when it changes.
	 */
	public synchronized void setIvySettingsFile(File ivySettingsFile) {
		// Objects.equals also covers null. Setting the same file again keeps the loaded Ivy
		// instance.
		if (!Objects.equals(this.ivySettingsFile, ivySettingsFile)) {
			this.ivySettingsFile = ivySettingsFile;
			this.ivy = null;
		}
	}

	/**
	 * Sets the variables defined before the settings file is read; settings are loaded again on
	 * next use when they change.
	 */
	public synchronized void setContext(Map<String, String> context) {
		// Copied, so later changes to the caller's map cannot alter the context. A null map counts
		// as empty, and an equal map does not force a reload.
		final Map<String, String> newContext = context == null ? Collections.<String, String>emptyMap() : new HashMap<>(context);
		if (!this.context.equals(newContext)) {
			this.context = newContext;
			this.ivy = null;
		}
	}

	/**
	 * @return the id of the given module revision (a revision constraint is kept as is)
	 */
	public ModuleRevisionId getModuleRevisionId(String org, String module, String branch, String revision) {
		// The revision may be a constraint such as "latest.release"; it is not resolved here.
		return ModuleRevisionId.newInstance(org, module, branch, revision);
	}

	/**
	 * Finds the module revision matching the given id, whose revision may be a constraint.
	 *
	 * @return the descriptor of the module found, or null when none matches
	 */
	public ModuleDescriptor findRevision(ModuleRevisionId mrid) throws IvyEngineException {
		// Null when no revision matches the id.
		final ResolvedModuleRevision rmr = getIvy().findModule(mrid);
		return rmr == null ? null : rmr.getDescriptor();
	}

	/**
	 * Resolves the module and copies its artifacts into the given folder, following the options.
	 *
	 * @throws IvyEngineException
	 *             holding Ivy's problem messages when the module or a dependency cannot be
	 *             resolved or copied
	 */
	public void retrieve(ModuleRevisionId mrid, File destination, IvyRetrieveOptions options) throws IvyEngineException {
		final Ivy ivy = getIvy();
		// Splits on commas and the spaces around them: "default , provided" gives ["default",
		// "provided"]. The default "*(public)" stays one element.
		final String[] confs = options.getConfs().split("\\s*,\\s*"); //$NON-NLS-1$

		final ResolveOptions resolveOptions = new ResolveOptions();
		resolveOptions.setConfs(confs);
		resolveOptions.setTransitive(options.isTransitive());
		resolveOptions.setLog(LogOptions.LOG_QUIET);

		try {
			// False: the revision is not treated as changing.
			final ResolveReport report = ivy.resolve(mrid, resolveOptions, false);
			// Errors are checked before retrieving, so an unresolved dependency is reported with
			// Ivy's problem messages rather than as a partial copy.
			if (report.hasError()) {
				throw new IvyEngineException(String.format("Cannot resolve %s: %s", mrid, String.join("; ", report.getAllProblemMessages())));
			}

			final RetrieveOptions retrieveOptions = new RetrieveOptions();
			// The relative pattern is anchored in the destination. With the default pattern,
			// artifact complete 1.0.0 of com.example goes to
			// <destination>/com.example/complete/complete-1.0.0.jar.
			retrieveOptions.setDestArtifactPattern(new File(destination, options.getRetrievePattern()).getAbsolutePath());
			if (options.isRetrieveAsV2Module()) {
				retrieveOptions.setDestIvyPattern(new File(destination, IvyRetrieveOptions.V2_MODULE_DESCRIPTOR_PATTERN).getAbsolutePath());
			}
			retrieveOptions.setLog(LogOptions.LOG_QUIET);
			// Retrieve works from the report of the resolve just made, found by the id of the
			// report's descriptor rather than by mrid.
			ivy.retrieve(report.getModuleDescriptor().getModuleRevisionId(), retrieveOptions);

		} catch (IOException | ParseException | RuntimeException e) {
			throw new IvyEngineException(String.format("Cannot retrieve %s: %s", mrid, e.getMessage()), e);
		}
	}

	/**
	 * @return the Ivy instance for the current settings file and context, loading it when needed
	 */
	private synchronized Ivy getIvy() throws IvyEngineException {
		// Synchronized with the setters, so a load never sees a file from one call and a context
		// from another.
		if (ivy == null) {
			if (ivySettingsFile == null) {
				throw new IvyEngineException("No Ivy settings file set");
			}
			final IvySettings settings = new IvySettings();
			// Variables are set before loading, so the settings file can refer to them.
			for (final Map.Entry<String, String> entry : context.entrySet()) {
				settings.setVariable(entry.getKey(), entry.getValue());
			}
			try {
				settings.load(ivySettingsFile);
			} catch (IOException | ParseException e) {
				throw new IvyEngineException(String.format("Cannot load Ivy settings %s: %s", ivySettingsFile, e.getMessage()), e);
			}
			// Assigned only after a successful load; a failed load leaves ivy null, and the next
			// call tries again.
			final Ivy newIvy = Ivy.newInstance(settings);
			newIvy.getLoggerEngine().setDefaultLogger(new DefaultMessageLogger(Message.MSG_WARN));
			ivy = newIvy;
		}
		return ivy;
	}
}
