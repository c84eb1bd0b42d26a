package com.melnevo.index.check;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates checks, runs their initialization method and executes them on the changed elements.
 * 
 */
@ASolmeRioProcessor
public class CheckProcessor extends CheckProcessorBase {

	/** The index to write findings to */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the findings schema for the check findings. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The check result index. */
	@ASolmeRioFieldParameter(parameter = "check-phase-results", attribute = "r-index")
	public CheckPhaseResultIndex resultIndex;

	/** The inverted check result index. */
	@ASolmeRioFieldParameter(parameter = "inv-check-phase-results", attribute = "r-index")
	public InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The result dependency index */
	@ASolmeRioFieldParameter(parameter = "check-phase-dependencies", attribute = "rw-index")
	public CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	/** Name of the partition used for updating check findings. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/** The currently executed check instance */
	private CheckInstance executedCheck;

	/** The {@link CheckContext} wrapper around the context */
	private CheckContext context;

	/** The list of enabled checks. */
	private final List<String> enabledChecks = new ArrayList<>();

	/** The checks that should be executed during the analysis of this element. */
	private Collection<CheckInstance> checks;

	/** String representation of options for the checks. */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", description = "Options that are injected into the custom checks.")
	public String options;

	/** Additional invalidations for reanalyzing files despite unchanged content */
	@ASolmeRioFieldParameter(parameter = "check-result-invalidation", attribute = "delta")
	public KeyDelta additionalInvalidationDelta;

	/** Adds an enabled check. */
	@ASolmeRioParameter(name = "enabled-checks", description = "A list of all enabled checks that are to be executed by"
			+ " this processor.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of the check that is to"
					+ " be executed.") String checkIdentifier) {
		// Null identifiers are rejected when added, before any check is instantiated.
		CCSMAssert.isNotNull(checkIdentifier);
		this.enabledChecks.add(checkIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// initialize the compositing profiling monitor
		getProcessorInfo().getProfilingMonitor().startProfiling("Initialization");
		initializeChecks();
		getProcessorInfo().getProfilingMonitor().stopProfiling("Initialization");

		// analyze all processed elements
		List<String> processedPaths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Paths invalidated by the extra delta are reanalyzed even when their content is
		// unchanged. A path in both deltas is taken once.
		processedPaths.addAll(CollectionUtils.subtract(additionalInvalidationDelta.getAddedOrChangedKeysAsStrings(),
				new HashSet<>(processedPaths)));
		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);
		for (TokenElementInfo tokenElementInfo : elements) {
			// Completely filtered elements are not analyzed. They stay in processedPaths, so their
			// findings are still replaced, with an empty list.
			if (!tokenElementInfo.isFilteredCompletely()) {
				analyzeElement(tokenElementInfo);
			}
		}

		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());

		// update the index
		updateFindingsInIndex(processedPaths);

		return null;
	}

	/** Resolves the given keys to {@link TokenElementInfo}s. */
	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(processedPaths);

		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			getLogger().error("Skipping non-existing files " + StringUtils.concat(unknownPaths, ", "));
			// Paths unknown to the content index come back as null entries. These are dropped here
			// but remain in processedPaths for the findings update.
			CollectionUtils.removeIndicesFrom(elements, new HashSet<>(nullIndices));
		}

		return elements;
	}

	/** Initializes the checks and the {@link CheckContext} supplied to them */
	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks);
			CheckOptionStore store = CheckOptionStore.deserializeFromXml(options);
			context = new CheckContext(resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				// Options are applied before initialization, so a check sees its configured values
				// during initializeAndSetContext. All checks share one context.
				store.applyCheckOptions(check);
				check.initializeAndSetContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Updates the findings in the {@link FindingsIndex}.
	 * 
	 * @param processedPaths
	 *            Paths of all processed elements (i.e. the ones where findings have been created).
	 */
	private void updateFindingsInIndex(List<String> processedPaths) throws StorageException {
		// delete removed elements
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

		// assemble new findings for updated elements
		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();

		for (String path : processedPaths) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}
			// Paths without findings get an empty list, so earlier findings of that path are
			// overwritten, not kept.
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/**
	 * Runs all instantiated checks on the given element.
	 */
	private void analyzeElement(TokenElementInfo element) throws SolmeRioException {
		try {
			// Clears data of the previous element before any check runs.
			context.reset(element);
			for (CheckInstance instance : checks) {
				// Checks that do not support the element's language are skipped without profiling.
				if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
					continue;
				}

				getProcessorInfo().getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());
				this.executedCheck = instance;
				try {
					prepareContext(context);
					executedCheck.execute();
				} catch (CheckException e) {
					getLogger().error("Error executing custom check '" + instance.getCheckInfo().getName() + "' on "
							+ element + ". Skipping check.", e);
				} catch (Throwable e) {
					getLogger().error("Critical error executing custom check '" + instance.getCheckInfo().getName() + "' on "
							+ element + ". Skipping check.", e);
				}
				getProcessorInfo().getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
			}

			// Runs once per element, after every applicable check, so dependency data from all
			// checks is persisted together.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		} finally {
			// make sure close is called in any case
			context.close();
		}
	}

	/**
	 * Prepares the {@link CheckContext}. This makes sure that only, in calls to this method, touched data is
	 * instantiated within the {@link CheckContext}.
	 */
	private void prepareContext(CheckContext context) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();

		// Name and finding properties are set before execution, so findings created by the check
		// are attributed to it.
		context.setCheckName(checkInfo.getName());
		context.setFindingProperties(checkInfo.checkFindingProperties);
		prepareContext(context, parameters);
	}

}
