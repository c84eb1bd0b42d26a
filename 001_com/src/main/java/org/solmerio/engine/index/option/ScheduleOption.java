package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;

/**
 * Marks a string field of an option that holds a cron schedule; the given trigger is run by that
 * schedule with the option as triggering option.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ScheduleOption {

	/** The trigger to run. */
	Class<? extends OptionScheduledTriggerBase> triggerClass();
}
