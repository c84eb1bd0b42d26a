package eu.cqse.check.framework.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as option that can be configured. The field's initial value is the
 * default value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option. */
	String name();

	/** The description of the option. */
	String description();

	/** Whether the option is edited as multi-line text. */
	boolean multilineText() default false;
}
