package org.solmerio.engine.index.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a field of an {@link IOption} for the user interface. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionFieldDescription {

	/** The description shown for the field. */
	String description();

	/** The names of the fields that are only relevant if this (boolean) field is enabled. */
	String[] dependentOptions() default {};
}
