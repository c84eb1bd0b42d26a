package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration or connector descriptor as option the user can set; the
 * owner's {@code autoExpose()} creates a {@link ConfigOptionDescriptorBase} for it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** Name of the option. */
	String name();

	/** Description of the option. */
	String description() default "";

	/** How prominently the option is shown. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether changing the option requires analysing the project again. */
	boolean changeRequiresReAnalysis() default true;

	/** Whether the option's value is edited as multi-line text. */
	boolean multilineText() default false;

	/** Validator of the option's values; the interface itself means no validation. */
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;
}
