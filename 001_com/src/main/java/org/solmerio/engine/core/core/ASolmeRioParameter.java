package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a processor as parameter. Its arguments are annotated with
 * {@link ASolmeRioAttribute}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {

	/** Name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description() default "";

	/** Minimal number of times the parameter must be given. */
	int minOccurrences() default 0;

	/** Maximal number of times the parameter may be given; -1 for no limit. */
	int maxOccurrences() default -1;
}
