package org.solmerio.engine.index.run.analysis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;

/**
 * A trigger of a project's setup as the analysis runs it: its processor class, the project indexes
 * it reads at the analysed commit (its inputs, of which it may read the changes) and those it writes
 * (its outputs), whether it is a
 * change retriever (a processor returning the commits to analyse) and its scheduling parameters.
 */
public class AnalysisTrigger {

	/** The name of the trigger in the setup. */
	private final String name;

	/** The trigger specification. */
	private final TriggerBuilder builder;

	/** The processor class. */
	private final Class<?> processorClass;

	/** Names of the project indexes read at the analysed commit. */
	private final Set<String> inputs = new LinkedHashSet<>();

	/** Names of the project indexes whose changes ({@link org.solmerio.engine.index.core.KeyDelta}s) it reads. */
	private final Set<String> deltaInputs = new LinkedHashSet<>();

	/** Names of the project indexes written. */
	private final Set<String> outputs = new LinkedHashSet<>();

	/** Constructor. */
	public AnalysisTrigger(String name, TriggerBuilder builder, Class<?> processorClass) {
		this.name = name;
		this.builder = builder;
		this.processorClass = processorClass;
		collectIndexes(processorClass);
	}

	/** Adds the indexes read and written by the parameters declared in the class and its parameter objects. */
	private void collectIndexes(Class<?> parameterClass) {
		// getDeclaredFields gives only a class's own fields, so the superclasses are walked.
		// Object has no parameters.
		for (Class<?> type = parameterClass; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				collectIndexes(field);
			}
		}
		// getMethods lists only public methods, inherited ones included, so only public parameter
		// methods count.
		for (Method method : parameterClass.getMethods()) {
			ASolmeRioParameter parameter = method.getAnnotation(ASolmeRioParameter.class);
			if (parameter == null) {
				continue;
			}
			for (Parameter argument : method.getParameters()) {
				ASolmeRioAttribute attribute = argument.getAnnotation(ASolmeRioAttribute.class);
				if (attribute != null) {
					addIndex(parameter.name(), attribute.name());
				}
			}
		}
	}

	/** Adds the index the field reads or writes, if any. */
	private void collectIndexes(Field field) {
		ASolmeRioFieldParameter parameter = field.getAnnotation(ASolmeRioFieldParameter.class);
		IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
		DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
		// A field has at most one role, taken in this order, the same as in
		// ProcessorParameterInjector.injectField; keep both in step. A READ_WRITE field counts
		// only as an output, and a PREVIOUS_REVISION_READ_ONLY field counts as neither.
		if (parameter != null) {
			addIndex(parameter.parameter(), parameter.attribute());
		} else if (indexAccess != null && indexAccess.mode() == EIndexAccessMode.READ_ONLY) {
			inputs.add(getIndexName(indexAccess.indexName(), field.getType()));
		} else if (indexAccess != null && indexAccess.mode() == EIndexAccessMode.READ_WRITE) {
			outputs.add(getIndexName(indexAccess.indexName(), field.getType()));
		} else if (deltaSource != null) {
			// A delta source is also read, so getInputs holds every index read at the commit.
			inputs.add(getIndexName(deltaSource.indexName(), deltaSource.index()));
			deltaInputs.add(getIndexName(deltaSource.indexName(), deltaSource.index()));
		} else if (field.getAnnotation(ASolmeRioParameterObject.class) != null) {
			collectIndexes(field.getType());
		}
	}

	/** Adds the index of the parameter to the inputs or outputs, as its attribute says. */
	private void addIndex(String parameter, String attribute) {
		String indexName = builder.getIndexName(parameter);
		switch (attribute) {
		// A delta is read at the commit too, so it is also an input.
		case ProcessorParameterInjector.DELTA:
			deltaInputs.add(indexName);
			inputs.add(indexName);
			break;
		case ProcessorParameterInjector.READ_INDEX:
		case ProcessorParameterInjector.BRANCHING_LAYER:
			inputs.add(indexName);
			break;
		case ProcessorParameterInjector.READ_WRITE_INDEX:
			// A read-write index counts only as an output.
			outputs.add(indexName);
			break;
		default:
			// values, global indexes and the data of parent commits are no inputs of the commit
		}
	}

	/** Returns the given index name or that of the class, as renamed by the trigger. */
	private String getIndexName(String indexName, Class<?> indexClass) {
		// An empty name with a class without @Index stays empty and is passed to the renaming as
		// it is.
		if (indexName.isEmpty() && indexClass.getAnnotation(Index.class) != null) {
			indexName = indexClass.getAnnotation(Index.class).name();
		}
		return builder.getIndexName(indexName);
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #builder */
	public TriggerBuilder getBuilder() {
		return builder;
	}

	/** @see #processorClass */
	public Class<?> getProcessorClass() {
		return processorClass;
	}

	/** @see #inputs */
	public Set<String> getInputs() {
		return Collections.unmodifiableSet(inputs);
	}

	/**
	 * Returns the indexes whose changes make the trigger run: those whose changes it reads, or else all
	 * it reads.
	 */
	public Set<String> getTriggeringInputs() {
		// Example: a trigger that reads A and B and the delta of A runs only on changes of A.
		// Without any delta inputs, it runs on changes of A or B.
		if (deltaInputs.isEmpty()) {
			return getInputs();
		}
		return Collections.unmodifiableSet(deltaInputs);
	}

	/** @see #outputs */
	public Set<String> getOutputs() {
		return Collections.unmodifiableSet(outputs);
	}

	/** Returns whether the processor finds the commits to analyse: its result is a commit. */
	public boolean isChangeRetriever() {
		// Only processors count, and only with a public process() taking no arguments; its
		// declared return type decides.
		if (!ISolmeRioProcessor.class.isAssignableFrom(processorClass)) {
			return false;
		}
		try {
			return CommitDescriptor.class.isAssignableFrom(processorClass.getMethod("process").getReturnType());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** Returns the seconds between two periodic runs, or {@code null} if the trigger has no period. */
	public Long getPeriodSeconds() {
		String period = builder.getSchedulingParameters().get(ESchedulingParameter.PERIOD_SECONDS);
		if (period == null) {
			return null;
		}
		// Blanks around the number are allowed; a non-number throws NumberFormatException.
		return Long.parseLong(period.trim());
	}

	/**
	 * Returns the number of runs of the trigger when its project is loaded
	 * ({@link ESchedulingParameter#WARM_UP_ITERATIONS}); 0 if none is given.
	 */
	public int getWarmUpIterations() {
		String iterations = builder.getSchedulingParameters().get(ESchedulingParameter.WARM_UP_ITERATIONS);
		if (iterations == null) {
			return 0;
		}
		// The engine treats 0 and 1 alike: one run.
		return Integer.parseInt(iterations.trim());
	}

	/** Returns whether the trigger runs with low priority, after the others. */
	public boolean isLowPriority() {
		// A missing value gives false; only "true", in any case, gives true.
		return Boolean.parseBoolean(builder.getSchedulingParameters().get(ESchedulingParameter.LOW_PRIO));
	}

	/** Returns whether a rollback of the project leaves the trigger's state untouched. */
	public boolean isIgnoredForRollback() {
		return Boolean.parseBoolean(builder.getSchedulingParameters().get(ESchedulingParameter.IGNORE_FOR_ROLLBACK));
	}

	/** Returns whether the inputs of several commits may be merged into one run. */
	public boolean isMergeInputDeltas() {
		return Boolean.parseBoolean(builder.getSchedulingParameters().get(ESchedulingParameter.MERGE_INPUT_DELTAS));
	}

	/**
	 * Returns the maximal number of keys of a merged input delta of the given store, as given by
	 * {@link ESchedulingParameter#MAX_DELTA_SIZE_PER_STORE} ("store:size", several separated by commas);
	 * {@link Integer#MAX_VALUE} if none is given.
	 */
	public int getMaxDeltaSize(String storeName) {
		String sizes = builder.getSchedulingParameters().get(ESchedulingParameter.MAX_DELTA_SIZE_PER_STORE);
		if (sizes != null) {
			for (String storeAndSize : sizes.split(",")) {
				// The last colon separates store from size, so store names may contain colons:
				// "a:b:100" is store "a:b" with 100. Example: "x:10, y : 20" gives 20 for "y" and
				// Integer.MAX_VALUE for "z". The first matching entry wins.
				int separator = storeAndSize.lastIndexOf(':');
				if (storeAndSize.substring(0, separator).trim().equals(storeName)) {
					return Integer.parseInt(storeAndSize.substring(separator + 1).trim());
				}
			}
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public String toString() {
		return name;
	}
}
