package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link org.solmerio.engine.index.core.KeyDelta} field of an analysis step that the engine
 * fills with the changes of the given index in the analysed commit.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeltaSource {

	/** Class of the index whose changes are given. */
	Class<?> index();

	/** Name of the index if it differs from the default name of the index class. */
	String indexName() default "";
}
