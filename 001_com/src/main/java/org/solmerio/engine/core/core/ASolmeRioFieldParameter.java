package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of a processor as parameter that has a single attribute. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {

	/** Name of the parameter. */
	String parameter();

	/** Name of the attribute. */
	String attribute();

	/** Description of the parameter. */
	String description() default "";

	/** Whether the parameter may be left out; the field then keeps its initial value. */
	boolean optional() default false;
}
