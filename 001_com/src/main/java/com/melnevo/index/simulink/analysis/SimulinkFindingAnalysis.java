package com.melnevo.index.simulink.analysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for Simulink Finding analyses. Analysis classes need to extend
 * {@link SimulinkFindingAnalysisBase}.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface SimulinkFindingAnalysis {

	/** The name of the checking class. */
	String name();

	/** The description of the check. */
	String description();

	/**
	 * The enablement of the check, i.e. if the finding should produce a RED, YELLOW, or GREEN indication.
	 * Defaults to YELLOW.
	 */
	EFindingEnablement enablement() default EFindingEnablement.YELLOW;

	/** The group the findings appear in in Melnevo. */
	String group();

	/** ISO 25010 quality alignment. Format is '{parent_id}.{sub_id}'. e.g.: 'Maintainability.Reliability' */
	String qualityIndicator();

}
