/*
 * Records, for each changed method, which issues touched it and when, for one commit. The
 * processor acts only when an issue tracker or an issue CSV report mapping is configured. It takes
 * the issue IDs linked to the commit and builds a method delta from the new and previous method
 * info indexes. It merges the issue mappings of each changed method's predecessors from every
 * parent branch index, keeping the newest timestamp per issue. Real changes are stamped with the
 * commit's issues at the commit timestamp, and the result goes to the writable method-issue index.
 * Both setters must have run before process.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Reads changes in the method set and updates the {@link MethodIssueIndex}. */
@ASolmeRioProcessor
public class MethodIssueSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Supplies the key for looking up this commit's issues and the timestamp written into every
	 * new mapping entry.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Information about issues of the current transaction */
	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "r-index")
	public RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	@ASolmeRioFieldParameter(parameter = "issues", attribute = "r-index")
	public IssueIndex issueIndex;

	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	private MethodIssueIndex methodIssueIndex;
	/**
	 * Entry i of this array is paired with predecessor i of each changed method, so both must
	 * follow the same branch order.
	 */
	private MethodIssueIndex[] oldMethodIssueIndexes;

	private MethodInfoIndex methodInfoIndex;
	private MethodInfoIndex oldMethodInfoIndex;

	/**
	 * Raw key changes of the method info index; process wraps it together with the new and
	 * previous index into a MethodInfoDelta.
	 */
	private KeyDelta methodInfoDelta;

	/** Setter for the method-issue store in multi-store mode */
	@ASolmeRioParameter(name = "tga-method-issue", minOccurrences = 1, maxOccurrences = 1)
	public void setMethodIssueStores(
			@ASolmeRioAttribute(name = "rw-index") MethodIssueIndex newIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes") MethodIssueIndex[] oldIndexes) {
		methodIssueIndex = newIndex;
		oldMethodIssueIndexes = oldIndexes;
	}

	/** Setter for existing and new method set in multi-store mode */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "The index containing all the methods in the system.")
	public void setMethodInfoStoresAndDelta(
			@ASolmeRioAttribute(name = "r-index") MethodInfoIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index") MethodInfoIndex oldIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		methodInfoIndex = newIndex;
		oldMethodInfoIndex = oldIndex;
		methodInfoDelta = delta;
	}

	/**
	 * Returns true at the first connector whose type equals the readable name of any
	 * EIssueTracker, or whose report mapping option mentions ISSUE_CSV. With no connectors the
	 * result is false.
	 */
	private boolean isIssueConnectorConfigured() throws StorageException {
		UnmodifiableList<ConnectorConfiguration> connectors = metaIndex
				.getValue(ProjectConfiguration.class).getConnectors();
		Set<String> issueTrackers = new HashSet<>(
				CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));
		for (ConnectorConfiguration connector : connectors) {
			if (issueTrackers.contains(connector.getType())) {
				return true;
			}
			String analysisReportMapping = connector.getOptionValue("Analysis report mapping");
			// This is a substring test, so a mapping that lists several formats also matches as
			// long as ISSUE_CSV appears in it.
			if (analysisReportMapping != null && analysisReportMapping.contains(EReportFormat.ISSUE_CSV.name())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object process() throws SolmeRioException {
		// When no issue source exists, nothing is written to the method-issue index.
		if (!isIssueConnectorConfigured()) {
			return null;
		}
		List<String> currentIssueIds = getCurrentIssueIds();

		MethodInfoDelta delta = new MethodInfoDelta(methodInfoDelta, methodInfoIndex, oldMethodInfoIndex);
		Map<ChangedMethod, Map<String, Long>> updatedMethods = createNewMappingsForChangedMethods(
				delta.getChangedLocations(), currentIssueIds);

		// Deleted and added locations are passed as they are, while changed methods carry their
		// merged predecessor mappings.
		methodIssueIndex.updateMappings(currentIssueIds, commit.getTimestamp(), delta.getDeletedLocations(),
				delta.getAddedLocations(), updatedMethods);
		return null;
	}

	/**
	 * Creates mappings for all currently-known modified methods, remapping them for moves and renames and adding all
	 * {@code currentIssueIds} to the change list of each really changed method.
	 */
	private Map<ChangedMethod, Map<String, Long>> createNewMappingsForChangedMethods(
			List<ChangedMethod> changedMethods, List<String> currentIssueIds) throws StorageException {
		// Expects an entry for every changed method, produced by merging over the parent branch
		// indexes.
		Map<ChangedMethod, Map<String, Long>> unionedMappings = createUnionedPredecessorMappings(changedMethods);

		for (ChangedMethod changedMethod : changedMethods) {
			if (changedMethod.isRealChange()) {
				for (String issueId : currentIssueIds) {
					// Overwrites any inherited timestamp for the same issue. For example, an
					// inherited {A:100} with current issues [A, B] at 200 becomes {A:200, B:200}.
					unionedMappings.get(changedMethod).put(issueId, commit.getTimestamp());
				}
			}
		}

		return unionedMappings;
	}

	/**
	 * For each changed method, creates a new mapping for the timestamps on the current branch, by merging all existing
	 * mappings of the predecessors on all branches.
	 */
	private Map<ChangedMethod, Map<String, Long>> createUnionedPredecessorMappings(List<ChangedMethod> changedMethods)
			throws StorageException {
		Map<ChangedMethod, Map<String, Long>> unionedPredecessorMappings = new HashMap<>();

		// Makes one batched lookup per parent branch instead of one per method.
		for (int branchIndex = 0; branchIndex < oldMethodIssueIndexes.length; branchIndex++) {
			List<MethodLocation> predecessorsOnBranch = getPredecessorsOnBranch(changedMethods, branchIndex);
			// The returned list is read by position, so its element i must belong to
			// changedMethods element i.
			List<Map<String, Long>> oldMappings = oldMethodIssueIndexes[branchIndex]
					.getMappingsForLocations(predecessorsOnBranch);

			for (int i = 0; i < changedMethods.size(); i++) {
				ChangedMethod changedMethod = changedMethods.get(i);
				Map<String, Long> oldMapping = oldMappings.get(i);
				// On the first branch the mapping is stored directly, and each later branch is
				// combined with mergeMappings.
				unionedPredecessorMappings.merge(changedMethod, oldMapping, MethodIssueSynchronizer::mergeMappings);
			}
		}

		return unionedPredecessorMappings;
	}

	/** Creates a list with the predecessors of each methods on the given branch. */
	private static List<MethodLocation> getPredecessorsOnBranch(List<ChangedMethod> movedMethods, int branchIndex) {
		// Each method's predecessor list is indexed by branch, matching the order of
		// oldMethodIssueIndexes.
		return CollectionUtils.map(movedMethods, movedMethod -> movedMethod.getPredecessors().get(branchIndex));
	}

	/** Merges the two mappings by taking the newer value in case of collisions. */
	private static Map<String, Long> mergeMappings(Map<String, Long> mapping1, Map<String, Long> mapping2) {
		// Copies the first map so that neither input is changed. For example, merging {A:100,
		// B:300} with {A:200} gives {A:200, B:300}.
		Map<String, Long> newMapping = new HashMap<>(mapping1);
		// Take the newest timestamp of both mappings
		mapping2.forEach((key, value) -> newMapping.merge(key, value, Math::max));
		return newMapping;
	}

	private List<String> getCurrentIssueIds() throws StorageException {
		List<String> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex.getIssuesForCommit(commit);
		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			// Changes with no linked issue are still recorded, under the placeholder ID
			// "[no-issue]".
			return Collections.singletonList("[no-issue]");
		}
		return issuesForCurrentTimestamp;
	}
}
