package eu.cqse.check.framework.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.cqse.check.framework.core.option.CheckOption;
import eu.cqse.check.framework.core.option.CheckOptionWrapper;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.util.CheckUtils;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Information about a check class taken from its {@link Check} annotation and its option fields.
 */
public class CheckInfo {

	/** The check class. */
	private final Class<? extends CheckImplementationBase> checkClass;

	/** The annotation. */
	private final Check annotation;

	/** The options by name. */
	private final Map<String, CheckOptionWrapper<?>> options;

	/** Properties added to every finding of the check. */
	public final Map<String, String> checkFindingProperties = new HashMap<>();

	/** Creates the info of a check class; fails if the class is no valid check. */
	public CheckInfo(Class<? extends CheckImplementationBase> checkClass) throws CheckException {
		this.checkClass = checkClass;
		this.annotation = checkClass.getAnnotation(Check.class);
		// All getters read the annotation, so a class without it is rejected here.
		if (annotation == null) {
			throw new CheckException("Class " + checkClass.getName() + " has no @Check annotation");
		}
		// Abstract classes would fail only later in instantiate(), so they are rejected here with
		// a clearer message.
		if (Modifier.isAbstract(checkClass.getModifiers())) {
			throw new CheckException("Check class " + checkClass.getName() + " is abstract");
		}
		// Options are read once, here, and callers of getOptions() cannot change the map.
		this.options = Collections.unmodifiableMap(readOptions());
	}

	/** Reads the option fields (including inherited ones) with their default values. */
	private Map<String, CheckOptionWrapper<?>> readOptions() throws CheckException {
		Map<String, CheckOptionWrapper<?>> result = new LinkedHashMap<>();
		// Created lazily, so a class without option fields is never instantiated here.
		CheckImplementationBase defaultInstance = null;
		// Walks up to Object so inherited option fields count. The subclass is visited first. On a
		// duplicate option name, the superclass field replaces the value but keeps the earlier
		// position.
		for (Class<?> type = checkClass; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				CheckOption option = field.getAnnotation(CheckOption.class);
				if (option == null) {
					continue;
				}
				if (defaultInstance == null) {
					defaultInstance = instantiate();
				}
				result.put(option.name(), createWrapper(option, field, defaultInstance));
			}
		}
		return result;
	}

	/** Creates the wrapper of an option field with the field value of the default instance. */
	private static CheckOptionWrapper<?> createWrapper(CheckOption option, Field field,
			CheckImplementationBase defaultInstance) throws CheckException {
		try {
			// Needed to read private option fields.
			field.setAccessible(true);
			// Field.get returns primitives boxed, and int.class.cast on an Integer throws. The
			// boxed class makes the cast in createTypedWrapper succeed.
			return createTypedWrapper(option, field, boxedType(field.getType()), field.get(defaultInstance));
		} catch (IllegalAccessException e) {
			throw new CheckException("Cannot read option field " + field.getName(), e);
		}
	}

	/** Creates a wrapper with the given type. */
	private static <T> CheckOptionWrapper<T> createTypedWrapper(CheckOption option, Field field, Class<T> type,
			Object defaultValue) {
		return new CheckOptionWrapper<>(option, field, type, type.cast(defaultValue));
	}

	/** Returns the boxed type for primitive types. */
	private static Class<?> boxedType(Class<?> type) {
		// Only boolean, int, long and double are mapped. Other types are returned unchanged.
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		return type;
	}

	/** Creates a new instance of the check class. */
	public CheckImplementationBase instantiate() throws CheckException {
		try {
			// getConstructor finds only a public no-argument constructor. Reflective and runtime
			// failures both surface as CheckException.
			return checkClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new CheckException("Cannot instantiate check " + checkClass.getName(), e);
		}
	}

	/** Returns the name. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns the group name. */
	public String getGroupName() {
		return annotation.groupName();
	}

	/** Returns the category name. */
	public String getCategoryName() {
		return annotation.categoryName();
	}

	/** Returns the default enablement. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the supported languages. */
	public Set<ELanguage> getSupportedLanguages() {
		// EnumSet.copyOf throws IllegalArgumentException on an empty collection, so the empty case
		// is handled apart.
		if (annotation.languages().length == 0) {
			return EnumSet.noneOf(ELanguage.class);
		}
		return EnumSet.copyOf(Arrays.asList(annotation.languages()));
	}

	/** Returns the parameters the check needs in its context. */
	public Set<ECheckParameter> getParameters() {
		// A fresh set on every call, so callers may modify it.
		Set<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		parameters.addAll(Arrays.asList(annotation.parameters()));
		// Type resolution implies the syntax tree, so the context also prepares the syntax tree.
		if (parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			parameters.add(ECheckParameter.ABSTRACT_SYNTAX_TREE);
		}
		return parameters;
	}

	/** Returns the global extraction phases the check needs. */
	public List<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return Arrays.asList(annotation.phases());
	}

	/** Returns the options by name. */
	public Map<String, CheckOptionWrapper<?>> getOptions() {
		return options;
	}

	/** Returns the identifier (built from category, group and name). */
	public String getIdentifier() {
		// This is the registry key, e.g. "Code Anomalies/Naming/Name" for the default category.
		return CheckUtils.buildIdentifier(getCategoryName(), getGroupName(), getName());
	}

	/** Returns the name of the check class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}
}
