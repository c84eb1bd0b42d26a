/*
 * Wraps one check option, stores an optional configured value that takes precedence over the
 * option's default, and turns the option into the matching config descriptor for its Java type.
 * The descriptor passes itself into the config descriptor it creates. Reading goes through
 * retrieveValue, which falls back to the option's default whenever no value has been stored.
 */
package com.melnevo.index.check;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.NumericThresholdsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringSetOptionDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Descriptor for check options. Provides access to the default value for check options from the corresponding
 * {@link CheckOptionWrapper}, as well as storing - and providing access to the possibly overridden values loaded from
 * the configuration.
 */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/**
	 * Types whose values cannot be edited in a text area, so the option's multiline flag is
	 * rejected for them in assertValidMultilineSupportUsage.
	 */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils
			.asHashSet(Boolean.class, Integer.class, Long.class, NumericThresholds.class);

	/**
	 * Null means no configured value; retrieveValue then returns the option's default instead.
	 */
	private T value = null;

	private final CheckOptionWrapper<T> option;

	public CheckOptionDescriptor(CheckOptionWrapper<T> option) {
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	public String getName() {
		return option.getName();
	}

	public Class<T> getType() {
		return option.getType();
	}

	public String getTypeName() {
		return getType().getSimpleName();
	}

	/**
	 * Returns the stored value if one is set, otherwise the default, so callers never need to
	 * check for null themselves.
	 */
	public Object retrieveValue() {
		if (getValue() == null) {
			return option.getDefaultValue();
		}
		return getValue();
	}

	public void storeValue(Object value) {
		// Class.cast throws ClassCastException if the value is not of the option's type; passing
		// null clears the stored value, so the default applies again.
		this.value = getType().cast(value);
	}

	public T getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		Class<T> type = getType();

		// Runs before type dispatch, so a misconfigured multiline flag fails even for supported
		// types such as Boolean.
		assertValidMultilineSupportUsage(type);

		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		}
		if (type == Integer.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Integer::valueOf);
		}
		if (type == Long.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Long::valueOf);
		}
		if (type == String.class) {
			return new StringOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(), this);
		}
		if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(), option.getDescription(), this);
		}
		// List and Set use isAssignableFrom so any implementation matches, while the earlier
		// checks need the exact class.
		if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}
		if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}

		// Reached for any other type, for example Double, which has no matching descriptor.
		throw new AssertionError("Unsupported option type: " + type);
	}

	/**
	 * Some types can't be edited using a text area. This method checks if the multiline flag has only been set for
	 * types that support it.
	 */
	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		CCSMAssert.isFalse(option.isMultilineText() && TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}
}
