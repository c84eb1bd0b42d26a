package org.solmerio.engine.index.run.analysis;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fills the parameters of a processor or analysis step before it runs: the fields annotated with
 * {@link ASolmeRioFieldParameter}, the methods annotated with {@link ASolmeRioParameter} (once per
 * occurrence of their parameter), the parameter objects ({@link ASolmeRioParameterObject}) and the
 * fields annotated with {@link IndexAccess} and {@link DeltaSource}. By attribute, a parameter is an
 * index of the project at the commit ({@code r-index}, {@code rw-index}), as of the first or of all
 * parent commits ({@code r-prev-index}, {@code r-all-parent-indexes}), the {@link KeyDelta} of an
 * index in the commit ({@code delta}), the branching layer of a store ({@code branching-layer}), a
 * global index ({@code r-global}, {@code rw-global}), the project ID ({@code autowired}
 * {@code projectname}), or else the values of the trigger's block parameters converted to the type
 * (the analysed commit for the parameter {@code commit} without block parameter). Index names are
 * the parameter names as renamed by the trigger.
 */
public class ProcessorParameterInjector {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Attribute of a project index read at the commit. */
	public static final String READ_INDEX = "r-index";

	/** Attribute of a project index read and written at the commit. */
	public static final String READ_WRITE_INDEX = "rw-index";

	/** Attribute of a project index read as of the first parent commit. */
	public static final String PREVIOUS_INDEX = "r-prev-index";

	/** Attribute of the project indexes as of all parent commits. */
	public static final String ALL_PARENT_INDEXES = "r-all-parent-indexes";

	/** Attribute of the changes of an index in the commit. */
	public static final String DELTA = "delta";

	/** Attribute of the branching layer of a store. */
	public static final String BRANCHING_LAYER = "branching-layer";

	/** Attribute of a global index that is read. */
	public static final String READ_GLOBAL = "r-global";

	/** Attribute of a global index that is read and written. */
	public static final String READ_WRITE_GLOBAL = "rw-global";

	/** Attribute of the values the engine gives. */
	public static final String AUTOWIRED = "autowired";

	/** Autowired parameter of the project ID. */
	private static final String PROJECT_NAME_PARAMETER = "projectname";

	/** Parameter of the analysed commit. */
	private static final String COMMIT_PARAMETER = "commit";

	/** Attribute of plain values. */
	private static final String VALUE_ATTRIBUTE = "value";

	/** Attributes whose values the engine gives rather than the block parameters. */
	private static final Set<String> ENGINE_ATTRIBUTES = new HashSet<>(Arrays.asList(READ_INDEX, READ_WRITE_INDEX,
			PREVIOUS_INDEX, ALL_PARENT_INDEXES, DELTA, BRANCHING_LAYER, READ_GLOBAL, READ_WRITE_GLOBAL, AUTOWIRED));

	/** Marks a parameter without value. */
	private static final Object ABSENT = new Object();

	/** The trigger whose processor is filled. */
	private final TriggerBuilder trigger;

	/** The ID of the project. */
	private final String projectId;

	/** Opens the indexes. */
	private final CommitIndexAccess indexAccess;

	/** Gives the delta of an index by its name. */
	private final Function<String, KeyDelta> deltaLookup;

	/** Constructor. */
	public ProcessorParameterInjector(TriggerBuilder trigger, String projectId, CommitIndexAccess indexAccess,
			Function<String, KeyDelta> deltaLookup) {
		this.trigger = trigger;
		this.projectId = projectId;
		this.indexAccess = indexAccess;
		this.deltaLookup = deltaLookup;
	}

	/** Fills the parameters of the processor (or analysis step or parameter object). */
	public void inject(Object target) throws SolmeRioException {
		try {
			// Superclasses are walked because getDeclaredFields gives only a class's own fields,
			// private ones included.
			for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type
					.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					injectField(target, field);
				}
			}
			// getMethods gives public methods only, inherited ones included.
			for (Method method : target.getClass().getMethods()) {
				ASolmeRioParameter parameter = method.getAnnotation(ASolmeRioParameter.class);
				if (parameter != null) {
					invokeParameterMethod(target, method, parameter.name());
				}
			}
		} catch (StorageException | ReflectiveOperationException e) {
			throw new SolmeRioException("Cannot fill the parameters of " + target.getClass().getName() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Fills the field if it is annotated as parameter, index or delta, or fills the parameter object it holds. */
	private void injectField(Object target, Field field)
			throws StorageException, ReflectiveOperationException, SolmeRioException {
		// ABSENT tells "nothing to set" apart from a resolved null, which is set.
		Object value = ABSENT;
		ASolmeRioFieldParameter parameter = field.getAnnotation(ASolmeRioFieldParameter.class);
		IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
		DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
		// The roles are taken in the same order as in AnalysisTrigger.collectIndexes, which
		// derives the trigger's inputs and outputs from them.
		if (parameter != null) {
			value = resolve(parameter.parameter(), parameter.attribute(), field.getType(), field.getGenericType(), 0,
					true);
		} else if (indexAccess != null) {
			String name = getIndexName(indexAccess.indexName(), field.getType());
			if (indexAccess.mode() == EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY) {
				value = this.indexAccess.openPreviousIndex(name, field.getType());
			} else {
				// Writes are recorded only for READ_WRITE fields that do not skip delta creation.
				// A READ_ONLY field is opened without recording.
				value = this.indexAccess.openIndex(name, field.getType(),
						indexAccess.mode() == EIndexAccessMode.READ_WRITE && !indexAccess.skipDeltaCreation());
			}
		} else if (deltaSource != null) {
			value = deltaLookup.apply(getIndexName(deltaSource.indexName(), deltaSource.index()));
		} else if (field.getAnnotation(ASolmeRioParameterObject.class) != null) {
			// An existing parameter object is kept; otherwise one is made with its no-argument
			// constructor. Its fields are then filled recursively.
			field.setAccessible(true);
			Object parameterObject = field.get(target);
			if (parameterObject == null) {
				parameterObject = field.getType().getDeclaredConstructor().newInstance();
				field.set(target, parameterObject);
			}
			inject(parameterObject);
			return;
		}
		// Static fields are left alone, even when a value was resolved.
		if (value == ABSENT || Modifier.isStatic(field.getModifiers())) {
			return;
		}
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Returns the name of an index given by an annotation: the given name or the class's, as renamed. */
	private String getIndexName(String name, Class<?> indexClass) throws StorageException {
		// An empty name is replaced by the index name of the class.
		if (name.isEmpty()) {
			name = SchemaAwareStorageSystem.getIndexName(indexClass);
		}
		return trigger.getIndexName(name);
	}

	/**
	 * Invokes the parameter method once for each occurrence of its block parameters; a method taking
	 * values the engine gives is invoked once.
	 */
	private void invokeParameterMethod(Object target, Method method, String parameterName)
			throws StorageException, ReflectiveOperationException {
		Parameter[] arguments = method.getParameters();
		int occurrences = 0;
		boolean engineGiven = false;
		for (Parameter argument : arguments) {
			// Every argument must carry ASolmeRioAttribute; otherwise this fails with a
			// NullPointerException.
			String attribute = argument.getAnnotation(ASolmeRioAttribute.class).name();
			engineGiven |= ENGINE_ATTRIBUTES.contains(attribute) || isAnalysedCommit(parameterName, attribute);
			// Example: with three block values of "exclude" for attribute "value" and one for
			// "flag", the method is invoked three times. "flag" gets its value in the first call
			// only, and its default or null after that.
			occurrences = Math.max(occurrences, getBlockParameterValues(parameterName, attribute).size());
		}
		if (engineGiven) {
			// Without an engine-given argument, a method with no block value is never invoked.
			occurrences = Math.max(occurrences, 1);
		}
		for (int i = 0; i < occurrences; i++) {
			Object[] values = new Object[arguments.length];
			for (int j = 0; j < arguments.length; j++) {
				ASolmeRioAttribute attribute = arguments[j].getAnnotation(ASolmeRioAttribute.class);
				values[j] = resolve(parameterName, attribute.name(), arguments[j].getType(),
						arguments[j].getParameterizedType(), i, false);
				// A default is used only when nothing was found, and it is converted like a block
				// value.
				if (values[j] == ABSENT && !attribute.defaultValue().isEmpty()) {
					values[j] = convert(Arrays.asList(attribute.defaultValue()), arguments[j].getType(),
							arguments[j].getParameterizedType());
				}
				if (values[j] == ABSENT) {
					// A primitive argument left null makes Method.invoke throw
					// IllegalArgumentException, so it needs a value or a default.
					values[j] = null;
				}
			}
			method.invoke(target, values);
		}
	}

	/**
	 * Returns the value of the parameter's attribute for the given type, or {@link #ABSENT}. Block
	 * parameters are taken all at once for fields, else the one of the given occurrence.
	 */
	private Object resolve(String parameter, String attribute, Class<?> type, Type genericType, int occurrence,
			boolean allOccurrences) throws StorageException {
		// The renaming applies to every attribute but is used only by the index cases.
		String name = trigger.getIndexName(parameter);
		switch (attribute) {
		case READ_INDEX:
			return indexAccess.openIndex(name, type, false);
		case READ_WRITE_INDEX:
			// rw-index parameters always record their writes.
			return indexAccess.openIndex(name, type, true);
		case PREVIOUS_INDEX:
			return indexAccess.openPreviousIndex(name, type);
		case ALL_PARENT_INDEXES:
			// The argument type must be an array of the index class.
			return indexAccess.openParentIndexes(name, type.getComponentType());
		case DELTA:
			return deltaLookup.apply(name);
		case BRANCHING_LAYER:
			return indexAccess.openBranchingLayer(name, type);
		case READ_GLOBAL:
		case READ_WRITE_GLOBAL:
			// Read and read-write global indexes are opened alike.
			return indexAccess.openGlobalIndex(name, type);
		case AUTOWIRED:
			if (PROJECT_NAME_PARAMETER.equals(parameter)) {
				return projectId;
			}
			LOGGER.warn("Unknown autowired parameter " + parameter + " of " + trigger.getSimpleBlockName());
			return ABSENT;
		default:
			List<String> values = getBlockParameterValues(parameter, attribute);
			// Fields take all occurrences at once; methods take one per call.
			if (!allOccurrences) {
				if (occurrence >= values.size()) {
					values = new ArrayList<>();
				} else {
					values = values.subList(occurrence, occurrence + 1);
				}
			}
			if (values.isEmpty()) {
				// The analysed commit is used only when the type fits. type.isInstance(null) is
				// false, so a run without a commit gives ABSENT.
				if (isAnalysedCommit(parameter, attribute) && type.isInstance(indexAccess.getCommit())) {
					return indexAccess.getCommit();
				}
				return ABSENT;
			}
			return convert(values, type, genericType);
		}
	}

	/** Returns whether the attribute of the parameter is the analysed commit, which the trigger does not give. */
	private boolean isAnalysedCommit(String parameter, String attribute) {
		// This is also used above, so a method taking the commit is invoked once when there is no
		// block value.
		return COMMIT_PARAMETER.equals(parameter) && VALUE_ATTRIBUTE.equals(attribute)
				&& indexAccess.getCommit() != null && getBlockParameterValues(parameter, attribute).isEmpty();
	}

	/** Returns the values of the block parameter's attribute in the order given. */
	private List<String> getBlockParameterValues(String parameter, String attribute) {
		String key = parameter + TriggerBuilder.PARAMETER_ATTRIBUTE_SEPARATOR + attribute;
		PairList<String, String> blockParameters = trigger.getBlockParameters();
		List<String> values = new ArrayList<>();
		// The order and duplicates of the block parameters are kept.
		for (int i = 0; i < blockParameters.size(); i++) {
			if (key.equals(blockParameters.getFirst(i))) {
				values.add(blockParameters.getSecond(i));
			}
		}
		return values;
	}

	/**
	 * Converts the values to the type: collections, arrays and pattern lists take all, other types
	 * the last.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(List<String> values, Class<?> type, Type genericType) {
		if (type == PatternList.class) {
			PatternList patterns = new PatternList();
			// Each value is compiled untrimmed; an empty list gives an empty pattern list.
			values.forEach(value -> patterns.add(Pattern.compile(value)));
			return patterns;
		}
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), values.size());
			for (int i = 0; i < values.size(); i++) {
				Array.set(array, i, convertSingle(values.get(i), type.getComponentType()));
			}
			return array;
		}
		if (Collection.class.isAssignableFrom(type)) {
			// Raw types, and type arguments that are not plain classes such as List<List<String>>,
			// give String elements.
			Class<?> elementType = String.class;
			if (genericType instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					elementType = (Class<?>) argument;
				}
			}
			Collection collection;
			// Sets keep the given order and drop duplicates; every other collection type gets an
			// ArrayList.
			if (Set.class.isAssignableFrom(type)) {
				collection = new LinkedHashSet<>();
			} else {
				collection = new ArrayList<>();
			}
			for (String value : values) {
				collection.add(convertSingle(value, elementType));
			}
			return collection;
		}
		// The values are never empty here, and the last value wins: "1" then "2" for an int gives
		// 2.
		return convertSingle(values.get(values.size() - 1), type);
	}

	/** Converts a single value to the type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convertSingle(String value, Class<?> type) {
		// An Object parameter receives the text as it is.
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value.trim());
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(value.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(value.trim());
		}
		if (type == float.class || type == Float.class) {
			return Float.parseFloat(value.trim());
		}
		if (type.isEnum()) {
			// The constant name must match exactly after trimming.
			return Enum.valueOf((Class<Enum>) type, value.trim());
		}
		if (type == Pattern.class) {
			// The value is not trimmed, so blanks are part of the pattern.
			return Pattern.compile(value);
		}
		if (CommitDescriptor.class.isAssignableFrom(type)) {
			return CommitDescriptor.fromStringRepresentation(value);
		}
		throw new IllegalArgumentException("Cannot convert '" + value + "' to " + type.getName());
	}
}
