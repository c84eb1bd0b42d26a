package com.melnevo.index.migration.profile_v3_clone;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * An analysis profile.
 */
public class MigrateV3AnalysisProfile extends MigrateV3ConfigurableObjectBase
		implements Serializable {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/** The name of the analysis profile. */
	@SuppressWarnings("unused")
	private String name;

	/**
	 * The set of languages to enable for the analysis
	 */
	@SuppressWarnings("unused")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/**
	 * The analysis tools enabled for this profile.
	 */
	@SuppressWarnings("unused")
	private final Set<EAnalysisTool> tools = EnumSet
			.noneOf(EAnalysisTool.class);

	/**
	 * List of quality indicators for defining quality projects.
	 */
	@SuppressWarnings("unused")
	private final List<MigrateV3QualityIndicator> qualityIndicators = new ArrayList<MigrateV3QualityIndicator>();

}
