package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Describes an option of a configuration or connector descriptor. By default the value is the one
 * of a field of the owning object (see {@link ConfigExposed}); subclasses may keep it elsewhere by
 * overriding {@link #retrieveValue()} and {@link #storeValue(Object)}.
 */
public class ConfigOptionDescriptorBase extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** Separates the two parts of a pair in the string form of pair lists. */
	private static final String PAIR_SEPARATOR = "->";

	/** Reads and writes values of types without a dedicated string form. */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/** Initial value of the option, in string form. */
	private String defaultValue;

	/** How prominently the option is shown. */
	private final EConfigVisibility visibility;

	/** Whether changing the option requires analysing the project again. */
	private final boolean changeRequiresReAnalysis;

	/** Whether the value is edited as multi-line text. */
	private final boolean multilineText;

	/** The field holding the value; {@code null} if a subclass keeps the value itself. */
	private final transient Field field;

	/** The object whose field holds the value. */
	private transient Object configuration;

	/** Validates values before they are taken over; may be {@code null}. */
	private transient IOptionValueValidator validator;

	/** Constructor. */
	public ConfigOptionDescriptorBase(String name, String description, Object defaultValue,
			EConfigVisibility visibility, boolean changeRequiresReAnalysis, boolean multilineText, Field field) {
		super(name, description);
		this.visibility = visibility;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.multilineText = multilineText;
		this.field = field;
		if (field != null) {
			// Made accessible once here, so that retrieveValue and storeValue can reach private
			// fields.
			field.setAccessible(true);
		}
		if (defaultValue != null) {
			// The default is kept in string form; a null default stays null.
			this.defaultValue = toStringValue(defaultValue);
		}
	}

	/**
	 * Creates the option for a field annotated with {@link ConfigExposed} of the given owner. The
	 * field's current value becomes the default value.
	 */
	public static ConfigOptionDescriptorBase createForField(Object owner, Field field) {
		ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
		field.setAccessible(true);
		Object currentValue;
		try {
			// Static fields are read without an owner.
			currentValue = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Field " + field.getName() + " is accessible after setAccessible", e);
		}
		ConfigOptionDescriptorBase option = new ConfigOptionDescriptorBase(annotation.name(), annotation.description(),
				currentValue, annotation.visibility(), annotation.changeRequiresReAnalysis(),
				annotation.multilineText(), field);
		// Bound to the owner now, so a later addOption does not rebind it.
		option.setConfiguration(owner);
		// The interface class itself is the annotation's default and means no validator.
		if (annotation.validator() != IOptionValueValidator.class) {
			try {
				// Each option gets its own validator instance. The validator class needs an
				// accessible no-argument constructor.
				option.validator = annotation.validator().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("Validator " + annotation.validator() + " needs a public no-arg constructor", e);
			}
		}
		return option;
	}

	/** Returns the object whose field holds the value. */
	public Object getConfiguration() {
		return configuration;
	}

	/** Sets the object whose field holds the value. */
	public void setConfiguration(Object configuration) {
		this.configuration = configuration;
	}

	/** Returns the field holding the value, or {@code null}. */
	public Field getField() {
		return field;
	}

	/** Returns the name of the field holding the value, or {@code null}. */
	public String getFieldName() {
		if (field == null) {
			return null;
		}
		return field.getName();
	}

	/** @see #visibility */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** @see #changeRequiresReAnalysis */
	public boolean isChangeRequiresReAnalysis() {
		return changeRequiresReAnalysis;
	}

	/** @see #multilineText */
	public boolean isMultilineText() {
		return multilineText;
	}

	/** @see #defaultValue */
	public String getDefaultValue() {
		return defaultValue;
	}

	/** Returns the simple name of the value's type. */
	public String getTypeName() {
		// Needs a field; subclasses without one override this.
		return field.getType().getSimpleName();
	}

	/** Returns the current value. */
	public Object retrieveValue() {
		try {
			// For a static field, the configuration object is ignored.
			return field.get(configuration);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Field " + field.getName() + " is accessible after setAccessible", e);
		}
	}

	/** Stores the parsed value. */
	protected void storeValue(Object value) {
		try {
			field.set(configuration, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Field " + field.getName() + " is accessible after setAccessible", e);
		}
	}

	/** Parses the string form of a value. */
	protected Object parseValue(String value) throws ProjectConfigurationException {
		try {
			return parse(value, field.getType(), field.getGenericType());
		} catch (IllegalArgumentException | IOException e) {
			throw new ProjectConfigurationException(
					"Invalid value for option " + getName() + ": " + value + " (" + e.getMessage() + ")", e);
		}
	}

	/** Returns the current value in string form. */
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		// A null value has no string form and yields null; ConnectorDescriptorBase.validate skips
		// such options.
		if (value == null) {
			return null;
		}
		return toStringValue(value);
	}

	/** Validates, parses and stores the given value. */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		// Validation runs on the raw string, before parsing and storing.
		if (validator != null) {
			validator.validate(value);
		}
		storeValue(parseValue(value));
	}

	/** Sets the value and makes it the default value. */
	public void setValueAndDefaultValue(String value) throws ProjectConfigurationException {
		setValue(value);
		// The raw string becomes the default only after setValue succeeded; on an exception, the
		// default is unchanged.
		defaultValue = value;
	}

	/** Parses the string form of a value of the given type. */
	private static Object parse(String value, Class<?> type, Type genericType) throws IOException {
		if (type == String.class) {
			// Strings are taken untrimmed; all other scalar types are parsed from the trimmed
			// text.
			return value;
		}
		String trimmed = value.trim();
		if (type == boolean.class || type == Boolean.class) {
			// Same strict check as in BooleanOptionDescriptor: anything but true or false, in any
			// case, is rejected.
			if (!"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
				throw new IllegalArgumentException("Not a boolean: " + value);
			}
			return Boolean.parseBoolean(trimmed);
		}
		if (type == int.class || type == Integer.class) {
			// NumberFormatException is an IllegalArgumentException, so parseValue turns it into a
			// ProjectConfigurationException.
			return Integer.valueOf(trimmed);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(trimmed);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(trimmed);
		}
		if (type.isEnum()) {
			return parseEnum(type, trimmed);
		}
		if (type == NumericThresholds.class) {
			return NumericThresholds.parse(trimmed);
		}
		// List and Set types get a fresh ArrayList or LinkedHashSet. The element type is ignored,
		// so entries stay strings.
		if (List.class.isAssignableFrom(type)) {
			return new ArrayList<>(CollectionOptionDescriptorBase.parseStringToListOfStrings(value));
		}
		if (Set.class.isAssignableFrom(type)) {
			return new LinkedHashSet<>(CollectionOptionDescriptorBase.parseStringToListOfStrings(value));
		}
		if (type == PairList.class) {
			// The second type argument of the field's declared type decides how each value is
			// parsed; first parts always stay strings.
			return parsePairList(value, secondTypeArgument(genericType));
		}
		// Types with a public single-string constructor are built from the untrimmed string;
		// anything else is read as JSON.
		Constructor<?> stringConstructor = getStringConstructor(type);
		if (stringConstructor != null) {
			try {
				return stringConstructor.newInstance(value);
			} catch (ReflectiveOperationException e) {
				// Also reached when the constructor itself throws, wrapped in
				// InvocationTargetException.
				throw new IllegalArgumentException("Cannot create " + type.getSimpleName() + " from " + value, e);
			}
		}
		return OBJECT_MAPPER.readValue(value, type);
	}

	/** Returns the public constructor of the type that takes a single string, or {@code null}. */
	private static Constructor<?> getStringConstructor(Class<?> type) {
		try {
			return type.getConstructor(String.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** Returns the enum constant of the given name or ID (its string form). */
	private static Object parseEnum(Class<?> type, String value) {
		for (Object constant : type.getEnumConstants()) {
			// Matches the constant name ignoring case, or the toString form exactly.
			if (((Enum<?>) constant).name().equalsIgnoreCase(value) || constant.toString().equals(value)) {
				return constant;
			}
		}
		throw new IllegalArgumentException("Unknown value " + value + " of " + type.getSimpleName());
	}

	/** Returns the second type argument of a parameterized type, {@link String} if unknown. */
	private static Class<?> secondTypeArgument(Type genericType) {
		if (genericType instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType) genericType).getActualTypeArguments();
			// Falls back to String for raw types and for arguments that are not plain classes.
			if (arguments.length == 2 && arguments[1] instanceof Class) {
				return (Class<?>) arguments[1];
			}
		}
		return String.class;
	}

	/** Parses pairs of the form "a -> b", one per comma-separated or line-separated entry. */
	private static PairList<String, Object> parsePairList(String value, Class<?> secondType) throws IOException {
		PairList<String, Object> result = new PairList<>();
		for (String entry : CollectionOptionDescriptorBase.parseStringToListOfStrings(value)) {
			// Splits at the first "->" only. Example: "a -> b -> c" gives "a" and "b -> c".
			// Entries are split at commas first, so neither part can contain a comma.
			int separator = entry.indexOf(PAIR_SEPARATOR);
			if (separator < 0) {
				throw new IllegalArgumentException("Expected '" + PAIR_SEPARATOR + "' in " + entry);
			}
			String first = entry.substring(0, separator).trim();
			String second = entry.substring(separator + PAIR_SEPARATOR.length()).trim();
			// The second part is parsed recursively with its own type; pairs keep their input
			// order.
			result.add(first, parse(second, secondType, secondType));
		}
		return result;
	}

	/** Returns the string form of a value. */
	@SuppressWarnings("unchecked")
	private static String toStringValue(Object value) {
		if (value instanceof String || value instanceof Boolean || value instanceof Number
				|| value instanceof Enum<?> || value instanceof NumericThresholds) {
			return value.toString();
		}
		if (value instanceof Collection<?>) {
			// Example: [a, b] gives "a, b", which parse splits back into the same entries.
			// Elements containing commas or line breaks do not come back unchanged.
			return ((Collection<Object>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
		}
		if (value instanceof PairList<?, ?>) {
			PairList<Object, Object> pairs = (PairList<Object, Object>) value;
			List<String> entries = new ArrayList<>();
			for (int i = 0; i < pairs.size(); i++) {
				// Example: pairs (a, 1) and (b, 2) give "a -> 1, b -> 2".
				entries.add(pairs.getFirst(i) + " " + PAIR_SEPARATOR + " " + pairs.getSecond(i));
			}
			return String.join(", ", entries);
		}
		// Mirrors parse: values whose type has a public single-string constructor are written with
		// toString, all others as JSON.
		if (getStringConstructor(value.getClass()) != null) {
			return value.toString();
		}
		try {
			return OBJECT_MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot write value of " + value.getClass().getSimpleName(), e);
		}
	}
}
