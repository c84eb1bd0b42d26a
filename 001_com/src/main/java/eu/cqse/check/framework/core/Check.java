package eu.cqse.check.framework.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Marks a class as custom check and describes it. The class must extend
 * {@link CheckImplementationBase} and have a public no-argument constructor.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The name of the check (also the name of its findings). */
	String name();

	/** The description of the check. */
	String description();

	/** The name of the finding group. */
	String groupName();

	/** The name of the finding category. */
	String categoryName() default "Code Anomalies";

	/** The default enablement. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** The languages the check supports. */
	ELanguage[] languages();

	/** The information the check needs in its context. */
	ECheckParameter[] parameters() default {};

	/** The global extraction phases whose results the check reads. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};
}
