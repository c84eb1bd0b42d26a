/*
 * Runs the configured global extraction phases over each added or changed element of the content
 * delta and saves their results in the check phase result index. addPhaseClassName builds the
 * phase list before process runs. process first removes stored results of deleted paths for every
 * phase, then runs the phases on each element through one shared context, gathering results in
 * extractedValues, which are written in a single store call at the end.
 */
package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor that executes check phases.
 */
@ASolmeRioProcessor
public class CheckPhaseProcessor extends CheckProcessorBase {

	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/**
	 * Set only while process is inside its try-with-resources block, so that processElement can
	 * reach the open context.
	 */
	private TokenElementContext context;

	/**
	 * Results grouped by phase class, each holding pairs of uniform path and the values extracted
	 * for that path.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues =
			new HashMap<>();

	/** The check result index where results should be stored. */
	@ASolmeRioFieldParameter(parameter = "check-phase-results", attribute = "rw-index")
	public CheckPhaseResultIndex resultIndex;

	/**
	 * The name of the class of a check phase that should be executed.
	 */
	@SuppressWarnings("unchecked")
	@ASolmeRioParameter(name = "phase")
	public void addPhaseClassName(@ASolmeRioAttribute(name = "name") String name)
			throws SolmeRioException {

		Class<?> phaseClass = CheckRegistry.getInstance().getCheckPhase(name);

		try {
			// Each phase needs a public no-argument constructor; any reflection failure becomes a
			// SolmeRioException.
			phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new SolmeRioException(e);
		}
	}

	@Override
	public Void process() throws SolmeRioException {
		// With no phases configured, nothing is removed, extracted or stored.
		if (phases.isEmpty()) {
			return null;
		}

		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// One key is removed for each pair of deleted path and phase class: for example, 2
			// deleted paths and 3 phases give 6 keys.
			resultIndex.remove(contentDelta.getDeletedKeysAsStrings(), CollectionUtils.map(phases, phase -> (Class<? extends IGlobalExtractionPhase<?, ?>>) phase.getClass()));
		}

		try (TokenElementContext context = new TokenElementContext()) {
			this.context = context;
			List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
			for (TokenElementInfo tokenElementInfo : elements) {
				processElement(tokenElementInfo);
			}
		}
		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
		return null;
	}

	/** Executes all phases on the given element. */
	private void processElement(TokenElementInfo element) throws SolmeRioException {
		// Architecture definition files never get phase results.
		if (ArchitectureDefinition.isArchitectureFile(element.getUniformPath())) {
			return;
		}

		context.reset(element);
		for (IGlobalExtractionPhase<?, ?> p : phases) {
			// Elements in a language the phase does not list get no entry for that phase.
			if (!p.getLanguages().contains(element.getLanguage())) {
				continue;
			}

			prepareContext(context, p.getRequiredContextParameters());

			getProcessorInfo().getProfilingMonitor().startProfiling(p.getClass().getSimpleName());
			try {
				// A failing phase is logged and skipped for this element only, and the remaining
				// phases still run. Because Throwable is caught, the profiling stop below is
				// always reached.
				List<?> values = p.extract(context);
				extractedValues.computeIfAbsent((Class) p.getClass(), x -> new PairList<>())
						.add(element.getUniformPath(), values);
			} catch (Throwable e) {
				getLogger().error(
						"Error executing custom check '" + p.getClass().getCanonicalName() + "' on " + element
								+ ". Skipping check.",
						e);
			}
			getProcessorInfo().getProfilingMonitor().stopProfiling(p.getClass().getSimpleName());
		}
	}
}
