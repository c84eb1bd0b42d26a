package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;

/**
 * Checks the public configurations of the module descriptor: there is at least one, each one
 * gives its users something (an artifact, a dependency or an extended configuration) and none
 * extends a private configuration.
 */
public class PublicConfigurationsChecker extends AbstractChecker {

	// checker name
	private static final String CHECKER_NAME = "publicconf"; //$NON-NLS-N$

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#getName()
	 */
	@Override
	public String getName() {
		return PublicConfigurationsChecker.CHECKER_NAME;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		return true;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	protected void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		final ModuleDescriptor md = getModuleDescriptor(organisation, module, branch, revision);
		final String[] publicConfs = md.getPublicConfigurationsNames();
		// Thrown at once: with no public configuration there is nothing to check below.
		if (publicConfs.length == 0) {
			throw new CheckerException("Module declares no public configuration");
		}

		final List<String> errorMessages = new LinkedList<>();
		for (final String confName : publicConfs) {
			// The name comes from the descriptor's own list, so the lookup is not tested for null.
			final Configuration conf = md.getConfiguration(confName);
			final String[] extendedConfs = conf.getExtends();
			// A configuration that only extends others passes this test even when those others are
			// empty; emptiness is not followed through extends.
			if (extendedConfs.length == 0 && md.getArtifacts(confName).length == 0 && !hasDependency(md, confName)) {
				errorMessages.add(String.format("Public configuration '%s' is empty (no artifact, dependency or extended configuration)", confName));
			}
			for (final String extendedConf : extendedConfs) {
				final Configuration extended = md.getConfiguration(extendedConf);
				// An extended configuration that is not declared gives no message here.
				if (extended != null && extended.getVisibility() == Configuration.Visibility.PRIVATE) {
					errorMessages.add(String.format("Public configuration '%s' extends private configuration '%s'", confName, extendedConf));
				}
			}
		}

		if (!errorMessages.isEmpty()) {
			throw new CheckerException(errorMessages.toArray(new String[errorMessages.size()]));
		}
	}

	/**
	 * @return true when a dependency of the module is declared in the configuration (or in all)
	 */
	private boolean hasDependency(ModuleDescriptor md, String confName) {
		for (final DependencyDescriptor dd : md.getDependencies()) {
			final List<String> confs = Arrays.asList(dd.getModuleConfigurations());
			// A dependency mapped from "*" counts for every configuration, including one named in
			// a list such as "*,!test".
			if (confs.contains(confName) || confs.contains("*")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

}
