package org.solmerio.engine.index.configuration.project;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Specification of a trigger of a project: the processor class to run, its parameters ("block
 * parameters", given as parameter name and attribute name) and how it is scheduled. Created by
 * analysis configurations and connector descriptors and handed to
 * {@link ProjectCreationProxy#createTrigger(TriggerBuilder)}.
 */
public class TriggerBuilder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates parameter name and attribute name in the key of a block parameter. */
	public static final String PARAMETER_ATTRIBUTE_SEPARATOR = ".";

	/** Name of the processor class to run. */
	private final String processorClassName;

	/** The concurrency of the trigger. */
	private final ETriggerConcurrency concurrency;

	/** The expected cost. */
	private ETriggerCost cost = ETriggerCost.NORMAL;

	/** The block parameters in order: "parameter.attribute" and value. */
	private final PairList<String, String> blockParameters = new PairList<>();

	/** The scheduling parameters. */
	private final Map<ESchedulingParameter, String> schedulingParameters = new EnumMap<>(ESchedulingParameter.class);

	/** Renamings of the indexes the trigger uses, from the default to the actual name. */
	private final Map<String, String> indexRenamings = new LinkedHashMap<>();

	/** Constructor for a trigger that runs isolated from triggers writing the same outputs. */
	public TriggerBuilder(Class<?> processorClass) {
		// The default is OUTPUT_ISOLATED concurrency.
		this(processorClass, ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	/** Constructor. */
	public TriggerBuilder(Class<?> processorClass, ETriggerConcurrency concurrency) {
		// Only the class name is kept, so the builder serializes without the Class object.
		this.processorClassName = processorClass.getName();
		this.concurrency = concurrency;
	}

	/** Adds a block parameter given as "parameter.attribute". */
	public TriggerBuilder addBlockParameter(String parameterAndAttribute, String value) {
		// Repeated keys are kept in order, so one parameter attribute can take several values.
		blockParameters.add(parameterAndAttribute, value);
		return this;
	}

	/** Adds a block parameter. */
	public TriggerBuilder addBlockParameter(String parameter, String attribute, String value) {
		// For example, "input" and "dir" give the key "input.dir".
		return addBlockParameter(parameter + PARAMETER_ATTRIBUTE_SEPARATOR + attribute, value);
	}

	/** Adds the block parameter given as "parameter.attribute" once for each value. */
	public TriggerBuilder addBlockParameters(String parameterAndAttribute, Collection<String> values) {
		// An empty collection adds nothing.
		for (String value : values) {
			addBlockParameter(parameterAndAttribute, value);
		}
		return this;
	}

	/** Adds the block parameter once for each value. */
	public TriggerBuilder addBlockParameters(String parameter, String attribute, Collection<String> values) {
		return addBlockParameters(parameter + PARAMETER_ATTRIBUTE_SEPARATOR + attribute, values);
	}

	/**
	 * Adds two block parameters (each given as "parameter.attribute") for each pair, the first with
	 * the pair's first and the second with the pair's second element.
	 */
	public TriggerBuilder addPairListBlockParameter(String firstParameterAndAttribute,
			String secondParameterAndAttribute, PairList<String, String> pairs) {
		// Parameters are added interleaved per pair. For example, pairs (a,b),(c,d) add first=a,
		// second=b, first=c, second=d.
		for (int i = 0; i < pairs.size(); i++) {
			addBlockParameter(firstParameterAndAttribute, pairs.getFirst(i));
			addBlockParameter(secondParameterAndAttribute, pairs.getSecond(i));
		}
		return this;
	}

	/** Sets a scheduling parameter. */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, String value) {
		// Setting a parameter again replaces its earlier value.
		schedulingParameters.put(parameter, value);
		return this;
	}

	/** Sets the expected cost. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		this.cost = cost;
		return this;
	}

	/** Makes the trigger use the index of the given actual name where it would use the default name. */
	public TriggerBuilder renameIndex(String defaultName, String actualName) {
		// A later renaming of the same default name replaces the earlier one.
		indexRenamings.put(defaultName, actualName);
		return this;
	}

	/** Returns the simple name of the processor class, the default name of the trigger. */
	public String getSimpleBlockName() {
		// Without a dot, lastIndexOf gives -1 and the whole name is returned. For "x.Outer$Inner"
		// the result is "Outer$Inner".
		return processorClassName.substring(processorClassName.lastIndexOf('.') + 1);
	}

	/** @see #processorClassName */
	public String getProcessorClassName() {
		return processorClassName;
	}

	/** @see #concurrency */
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** @see #cost */
	public ETriggerCost getCost() {
		return cost;
	}

	/** @see #blockParameters */
	public PairList<String, String> getBlockParameters() {
		return new PairList<>(blockParameters);
	}

	/** @see #schedulingParameters */
	public Map<ESchedulingParameter, String> getSchedulingParameters() {
		// A read-only view.
		return Collections.unmodifiableMap(schedulingParameters);
	}

	/**
	 * Returns the actual name of the index of the given default name; the plain content of the files is the content
	 * index, whose stores a {@link BasicTokenElementIndex} shares.
	 */
	public String getIndexName(String defaultName) {
		// The renaming is applied first, so an index renamed to the BasicTokenElementIndex name is
		// also redirected to the token element index.
		String name = indexRenamings.getOrDefault(defaultName, defaultName);
		if (name.equals(BasicTokenElementIndex.INDEX_NAME)) {
			return TokenElementIndex.INDEX_NAME;
		}
		return name;
	}

	@Override
	public String toString() {
		// Shows the block parameters only, not the cost, concurrency or scheduling.
		return getSimpleBlockName() + " " + blockParameters;
	}
}
