package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a processor whose value is an {@link ISolmeRioParameterObject}; the parameters
 * declared in the object's class are parameters of the processor.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioParameterObject {
	// marker
}
