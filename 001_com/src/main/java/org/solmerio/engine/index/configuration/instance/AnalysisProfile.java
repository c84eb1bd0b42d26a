package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * An analysis profile: the languages and tools to analyse, the quality indicators with their
 * analysis groups and the values of the global options.
 */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The languages to analyse. */
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The tools whose results are used. */
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The quality indicators. */
	private List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Constructor. */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		super(name);
		// The given sets are copied, so later changes to them do not affect the profile; a null
		// argument throws.
		this.languages.addAll(languages);
		this.tools.addAll(tools);
	}

	/** @see #languages */
	public Set<ELanguage> getLanguages() {
		// Read-only view: callers see later changes but cannot modify the set.
		return Collections.unmodifiableSet(languages);
	}

	/** @see #tools */
	public Set<EAnalysisTool> getTools() {
		return Collections.unmodifiableSet(tools);
	}

	/** Adds a quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}

	/** @see #qualityIndicators */
	public List<QualityIndicator> getQualityIndicators() {
		return Collections.unmodifiableList(qualityIndicators);
	}

	/** Gives a profile read from XML without a quality indicators element an empty list of them. */
	private Object readResolve() {
		// The field is not final, so deserialization can leave it null when the stored form lacks
		// it; getQualityIndicators and addQualityIndicator rely on a list.
		if (qualityIndicators == null) {
			qualityIndicators = new ArrayList<>();
		}
		return this;
	}
}
