package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Contributes analysis configurations to the {@link ConfigRegistry}. Each configuration is given
 * as factory together with the languages or tools it applies to.
 */
public abstract class AnalysisContributorBase {

	/** Languages that are models rather than code. */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.SIMULINK);

	/** The registered factories with the condition on languages and tools under which they apply. */
	private final List<Contribution> contributions = new ArrayList<>();

	/** The global storage system of the template being created; set before the factories run. */
	protected SchemaAwareStorageSystem globalStorageSystem;

	/** Registers a configuration that applies to all projects. */
	protected void registerContributor(IConfigurationFactory factory) {
		// Applies to every selection.
		contributions.add(new Contribution(factory, (languages, tools) -> true));
	}

	/** Registers a configuration that applies if the given language is selected. */
	protected void registerContributor(IConfigurationFactory factory, ELanguage language) {
		contributions.add(new Contribution(factory, (languages, tools) -> languages.contains(language)));
	}

	/** Registers a configuration that applies if the given tool is selected. */
	protected void registerContributor(IConfigurationFactory factory, EAnalysisTool tool) {
		contributions.add(new Contribution(factory, (languages, tools) -> tools.contains(tool)));
	}

	/** Registers a configuration that applies if a code language (not a model language) is selected. */
	protected void registerCodeOnlyContributor(IConfigurationFactory factory) {
		// No languages, or only model languages, make this false.
		contributions.add(new Contribution(factory,
				(languages, tools) -> languages.stream().anyMatch(language -> !NON_CODE_LANGUAGES.contains(language))));
	}

	/** Creates the configurations that apply to the given languages and tools. */
	public List<AnalysisConfigurationBase> createConfigurations(Set<ELanguage> languages, Set<EAnalysisTool> tools,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// Factories may read this field when they run, so it is set before the loop. It keeps its
		// value after the call.
		this.globalStorageSystem = globalStorageSystem;
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		// The configurations come out in registration order.
		for (Contribution contribution : contributions) {
			if (contribution.condition.test(new Selection(languages, tools))) {
				// Checked exceptions of a factory end the whole call; no further factory runs.
				result.add(contribution.factory.create());
			}
		}
		return result;
	}

	/** Creates a configuration. */
	@FunctionalInterface
	protected interface IConfigurationFactory {

		/** Creates the configuration. */
		AnalysisConfigurationBase create() throws ProjectConfigurationException;
	}

	/** Selected languages and tools. */
	private static class Selection {

		/** The languages. */
		private final Set<ELanguage> languages;

		/** The tools. */
		private final Set<EAnalysisTool> tools;

		/** Constructor. */
		private Selection(Set<ELanguage> languages, Set<EAnalysisTool> tools) {
			this.languages = languages;
			this.tools = tools;
		}
	}

	/** Condition on the selected languages and tools. */
	private interface ISelectionCondition {

		/** Returns whether a configuration applies. */
		boolean applies(Set<ELanguage> languages, Set<EAnalysisTool> tools);
	}

	/** A configuration factory with its condition. */
	private static class Contribution {

		/** The factory. */
		private final IConfigurationFactory factory;

		/** The condition. */
		private final Predicate<Selection> condition;

		/** Constructor. */
		private Contribution(IConfigurationFactory factory, ISelectionCondition condition) {
			this.factory = factory;
			// Adapts the two-argument condition to a predicate on the selection.
			this.condition = selection -> condition.applies(selection.languages, selection.tools);
		}
	}
}
