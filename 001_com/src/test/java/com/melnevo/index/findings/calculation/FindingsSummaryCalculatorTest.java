/*
 * Checks that FindingsSummaryCalculator.createFindingsSummary sorts tracked findings into
 * categories, then groups within each category, then type-id entries within each group, with a
 * total and a red count at every level. A static helper builds each finding with the same message
 * and location and gives it a distinct id from a shared counter. Both tests pass false and a null
 * calculation info, and they differ only in whether findings are present.
 */
package com.melnevo.index.findings.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Tests the counting of findings per category, group and type id by the {@link FindingsSummaryCalculator}. */
class FindingsSummaryCalculatorTest {

	/**
	 * Shared by all tests and never reset, so ids are only guaranteed to differ, not to start at
	 * zero.
	 */
	private static int nextId = 0;

	private static TrackedFinding finding(String category, String group, ETrafficLightColor assessment) {
		// IndexFinding takes the group before the category, the reverse of this helper's parameter
		// order.
		IndexFinding finding = new IndexFinding(group, category, "message",
				new ElementLocation("src/A.java", "src/A.java"));
		finding.setAssessment(assessment);
		// Every finding uses the same branch, timestamp and partition, so only its id tells
		// findings apart.
		return new TrackedFinding(finding, String.valueOf(nextId++), new CommitDescriptor("main", 1000L), "partition");
	}

	/** Categories and groups are sorted; each group counts all and red findings, also per type id. */
	@Test
	void countsFindingsPerCategoryGroupAndTypeId() throws Exception {
		List<TrackedFinding> findings = new ArrayList<>();
		findings.add(finding("Redundancy", "Clones", ETrafficLightColor.YELLOW));
		findings.add(finding("Redundancy", "Clones", ETrafficLightColor.RED));
		findings.add(finding("Redundancy", "Clones", ETrafficLightColor.YELLOW));
		findings.add(finding("Comprehensibility", "Naming", ETrafficLightColor.RED));

		// The cast gives the null argument an explicit parameter type.
		List<FindingsSummaryCategoryInfo> summary = FindingsSummaryCalculator.createFindingsSummary(findings, false,
				(FindingsCalculationInfo) null);

		// Comprehensibility comes first although it was added last, so categories are ordered by
		// name, not by insertion.
		assertEquals(2, summary.size());
		assertEquals("Comprehensibility", summary.get(0).getCategoryName());
		assertEquals("Redundancy", summary.get(1).getCategoryName());

		FindingsSummaryGroupInfo clones = summary.get(1).getGroupInfos().get(0);
		assertEquals("Clones", clones.getGroupName());
		// Clones holds two yellow findings and one red one: the total is 3 and the red count is 1,
		// so yellow counts only toward the total.
		assertEquals(3, clones.getCount());
		assertEquals(1, clones.getCountRed());
		FindingsSummaryTypeIdInfo clonesType = clones.getTypeIdInfos().get(0);
		// All three clone findings share one type id, so the group has a single type-id entry
		// whose counts match the group's.
		assertEquals(findings.get(0).getTypeId(), clonesType.getTypeId());
		assertEquals(3, clonesType.getCount());
		assertEquals(1, clonesType.getCountRed());

		FindingsSummaryGroupInfo naming = summary.get(0).getGroupInfos().get(0);
		assertEquals(1, naming.getCount());
		assertEquals(1, naming.getCountRed());
	}

	/** Without findings (and without configured indicators) the summary is empty. */
	@Test
	void emptySummaryWithoutFindings() throws Exception {
		// Empty input yields an empty list, not categories with zero counts.
		assertEquals(0, FindingsSummaryCalculator
				.createFindingsSummary(new ArrayList<>(), false, (FindingsCalculationInfo) null).size());
	}
}
