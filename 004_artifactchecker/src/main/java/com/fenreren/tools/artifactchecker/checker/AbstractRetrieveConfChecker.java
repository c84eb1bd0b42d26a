package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;

/**
 * Checks the configurations through which a module is retrieved by its users: the module
 * descriptor must declare the mandatory configuration, public and publishing at least one
 * artifact, and must not declare the forbidden one.
 */
public abstract class AbstractRetrieveConfChecker extends AbstractChecker {

	/**
	 * @return the configuration the module must be retrieved through
	 */
	protected abstract String getMandatoryConf();

	/**
	 * @return the configuration the module must not declare
	 */
	protected abstract String getForbiddenConf();

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	protected void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		// Every check below adds to this list rather than throwing, so one run reports all
		// problems of the descriptor.
		final ModuleDescriptor md = getModuleDescriptor(organisation, module, branch, revision);
		final List<String> errorMessages = new LinkedList<>();

		final String mandatoryConf = getMandatoryConf();
		// Ivy gives null for a configuration that is not declared. The chain stops at the first
		// failure, so the mandatory configuration yields at most one message.
		final Configuration conf = md.getConfiguration(mandatoryConf);
		if (conf == null) {
			errorMessages.add(String.format("Configuration '%s' is not declared", mandatoryConf));
		} else if (conf.getVisibility() != Configuration.Visibility.PUBLIC) {
			errorMessages.add(String.format("Configuration '%s' is not public", mandatoryConf));
		} else if (!publishesArtifact(md, mandatoryConf, new HashSet<>())) {
			errorMessages.add(String.format("Configuration '%s' publishes no artifact", mandatoryConf));
		}

		// Checked even when the mandatory one failed, so both messages can appear together.
		final String forbiddenConf = getForbiddenConf();
		if (md.getConfiguration(forbiddenConf) != null) {
			errorMessages.add(String.format("Configuration '%s' must not be declared", forbiddenConf));
		}

		if (!errorMessages.isEmpty()) {
			throw new CheckerException(errorMessages.toArray(new String[errorMessages.size()]));
		}
	}

	/**
	 * @return true when the configuration, or one it extends, publishes an artifact
	 */
	private boolean publishesArtifact(ModuleDescriptor md, String confName, Set<String> visited) {
		final Configuration conf = md.getConfiguration(confName);
		// An undeclared extended configuration publishes nothing. A name seen before returns
		// false, so each configuration is explored once.
		if (conf == null || !visited.add(confName)) {
			return false;
		}
		// Only artifacts declared for this configuration count here; inherited ones are found by
		// the loop below.
		if (md.getArtifacts(confName).length > 0) {
			return true;
		}
		for (final String extended : conf.getExtends()) {
			if (publishesArtifact(md, extended, visited)) {
				return true;
			}
		}
		return false;
	}
}
