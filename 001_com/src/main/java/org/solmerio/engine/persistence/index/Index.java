package org.solmerio.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Marks an index class and names the store it is kept in, with the storage options of that store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/** The name of the store. */
	String name();

	/** The storage options of the store. */
	EStorageOption[] options() default {};
}
