package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an argument of an {@link ASolmeRioParameter} method as attribute of the parameter. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ASolmeRioAttribute {

	/** Name of the attribute. */
	String name();

	/** Description of the attribute. */
	String description() default "";

	/** Value used if the attribute is not given; empty if the attribute is required. */
	String defaultValue() default "";
}
