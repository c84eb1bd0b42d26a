package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the flags (of {@link java.util.regex.Pattern}) with which a service parameter of type
 * {@link java.util.regex.Pattern} is compiled.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
public @interface RegExFlags {

	/** The flags, combined with "|". */
	int value();
}
