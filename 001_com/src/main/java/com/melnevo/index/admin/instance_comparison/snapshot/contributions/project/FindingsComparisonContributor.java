/*
 * Counts a project's findings per category and by blacklist state to feed a findings comparison.
 * The current path gathers all findings for the empty uniform path and looks up each finding's id
 * in the blacklist. It then increments one of three counters in a contribution built without a
 * legacy summary, so that contribution reports counts. The legacy path instead fetches a
 * ready-made findings summary at the default branch's commit and stores it as the summary, which
 * switches the contribution to its summary-based values.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates findings summary instance
 */
public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor. */
	public FindingsComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(indexLayer, endTimestamp, projectId, projectAlias);
	}

	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		PairList<String, List<TrackedFinding>> findingsByPath =
                FindingsServiceUtils.getFindingsArchitectureAware(
						projectStorageSystem,
						getHistoryAccessOption(),
						"");
		List<TrackedFinding> findings = new ArrayList<>();
		// Flattens the per-path lists into one list. The path keys are not needed further, since
		// each category is built from the finding itself.
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));
		// The blacklist is loaded once, up front, so each finding costs a single map lookup by
		// finding id.
		Map<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter.getBlacklist(
				getProjectStorageSystem(), getHistoryAccessOption()).toMap();

		// The two-argument constructor leaves the findings summary null, which makes getValues
		// render these counters rather than a legacy summary.
		FindingsComparisonContribution findingsComparisonContribution = new FindingsComparisonContribution("Findings", this.projectAlias);
		for (TrackedFinding finding : findings) {
			// For example, group "Cleanup" and type id "unused" give the category
			// "Cleanup/unused", and every finding with that pair adds to the same counter.
			String findingCategory = finding.getQualifiedGroupName() + "/" + finding.getTypeId();
			String findingId = finding.getId();
			if (!blackListedEntries.containsKey(findingId)) {
				findingsComparisonContribution.incNonBlacklisted(findingCategory);
			} else {
				FindingBlacklistInfo findingBlacklistInfo = blackListedEntries.get(findingId);
				switch (findingBlacklistInfo.getType()) {
					case FALSE_POSITIVE:
						findingsComparisonContribution.incFalsePositive(findingCategory);
						break;
					case TOLERATION:
						findingsComparisonContribution.incToleration(findingCategory);
						break;
					// Any other blacklist type goes to CCSMAssert.fail and is not added to any of
					// the three counters.
					default:
						CCSMAssert.fail("Unknown blacklist type: " + findingBlacklistInfo.getType());
				}
			}
		}

		return findingsComparisonContribution;
	}

	@Override
	public FindingsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		return new FindingsComparisonContribution(
				"Findings", this.projectAlias,
				getFindingsSummary("", getProjectId(), serverDetails,
                        getCommitDescriptorDefaultBranch(serverDetails)));
	}

	/**
	 * Returns the findings summary for the given uniform path from the legacy service.
	 */
	public static List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Sends a GET to "findings-summary" with the project, the uniform path and the commit
		// option, and deserializes the XML response into a raw List.
		return HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy
								.getProject("findings-summary", serverDetails, projectName, uniformPath,
										ServiceClientUris.createCommitDescriptorOption(commitDescriptor))));
	}
}
