package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link CommandLineBase} subclass as handler of a command line option. The method takes
 * no parameter (a flag) or one parameter of type String, int, long, double or boolean (an option with
 * value).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The single-character name, used as "-x". */
	char shortName();

	/** The long name, used as "--name". */
	String longName();

	/** The description shown in the usage. */
	String description();
}
