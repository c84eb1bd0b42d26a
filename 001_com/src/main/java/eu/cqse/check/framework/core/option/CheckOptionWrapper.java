package eu.cqse.check.framework.core.option;

import java.lang.reflect.Field;

/**
 * Describes an option of a check: the annotated field, its name, description, type and default
 * value.
 */
public class CheckOptionWrapper<T> {

	/** The annotation. */
	private final CheckOption annotation;

	/** The option field. */
	private final Field field;

	/** The type of the option (the boxed field type for primitives). */
	private final Class<T> type;

	/** The default value. */
	private final T defaultValue;

	/** Constructor. */
	public CheckOptionWrapper(CheckOption annotation, Field field, Class<T> type, T defaultValue) {
		this.annotation = annotation;
		this.field = field;
		this.type = type;
		this.defaultValue = defaultValue;
		// Done once here, so setValue can write private option fields.
		field.setAccessible(true);
	}

	/** Returns the name. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns whether the option is edited as multi-line text. */
	public boolean isMultilineText() {
		return annotation.multilineText();
	}

	/** Returns the type. */
	public Class<T> getType() {
		return type;
	}

	/** Returns the default value. */
	public T getDefaultValue() {
		return defaultValue;
	}

	/** Sets the option value on the given check implementation. */
	public void setValue(Object checkImplementation, Object value) throws IllegalAccessException {
		// There is no type check here. Field.set unboxes and widens, and rejects incompatible
		// values, e.g. a String for an int option.
		field.set(checkImplementation, value);
	}
}
