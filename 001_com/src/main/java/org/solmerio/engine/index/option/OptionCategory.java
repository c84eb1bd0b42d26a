package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Puts an option class into a category; options of a category are ordered by the hint. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionCategory {

	/** The category. */
	EOptionCategory category();

	/** Position of the option within its category; lower values come first. */
	int orderingHint() default 1000;
}
