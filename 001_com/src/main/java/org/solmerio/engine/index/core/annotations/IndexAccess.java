package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of an analysis step that the engine fills with an opened index. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IndexAccess {

	/** How the index is accessed. */
	EIndexAccessMode mode();

	/** Name of the index if it differs from the default name of the index class. */
	String indexName() default "";

	/** Whether writes to the index create no {@link org.solmerio.engine.index.core.KeyDelta}. */
	boolean skipDeltaCreation() default false;
}
