/*
 * Stores a four-entry issue history in an in-memory project storage system, then checks a query on
 * the present state and a trend query over time. The assertions require each point to be judged
 * against the issue versions in effect at that time.
 */
package org.solmerio.engine.service.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests issue queries on the issue history, as used for issue metrics and for the child issues of
 * test-gap issue requests.
 */
class IssueMetricQueryUtilsTest {

	@Test
	void queriesSeeTheIssueVersionsOfTheirTime() throws Exception {
		InMemoryStorageSystemProvider provider = new InMemoryStorageSystemProvider();
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				provider.openStorageSystem("project"), StorageCacheRegistry.createStandaloneCacheProvider());
		SchemaAwareStorageSystem globalStorageSystem = new SchemaAwareStorageSystem(
				provider.openStorageSystem("global"), StorageCacheRegistry.createStandaloneCacheProvider());
		User user = new User("jdoe", "John", "Doe", "jdoe@example.com", "HashedStored");

		// Each entry pairs an update time with the issue's state from then on; issue A appears
		// twice, and the assertions require its entry at 200 to supersede the open one.
		PairList<Long, MelnevoIssue> history = new PairList<>();
		history.add(100L, issue("A", "open", "P", 100));
		history.add(150L, issue("B", "open", "P", 150));
		history.add(160L, issue("C", "open", "Q", 160));
		history.add(200L, issue("A", "Done", "P", 200));
		projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null).store(history);

		// Only B matches now: A's latest version is Done and C's parent is Q.
		assertEquals(Collections.singletonList("B"), IssueMetricQueryUtils.runIssueQueryNow(
				"parent = 'P' and not status = 'Done'", projectStorageSystem, globalStorageSystem, user));

		PairList<Long, Double> trend = IssueMetricQueryUtils.getIssueTrend(projectStorageSystem,
				globalStorageSystem, "parent='P' and status='open'", 50, 300, user);
		// The expected points are the range ends 50 and 300 plus every history time between them.
		assertEquals(Arrays.asList(50L, 100L, 150L, 160L, 200L, 300L), trend.extractFirstList());
		// At 50 nothing exists yet; 100 adds open A; 150 adds B; 160 adds C under Q, so the count
		// stays 2; 200 makes A Done; 300 repeats the last count.
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 2.0, 1.0, 1.0), trend.extractSecondList());
	}

	/**
	 * Only id, status, parent and update time vary between test issues; the other arguments are
	 * fixed.
	 */
	private static MelnevoIssue issue(String id, String status, String parentId, long updated) {
		return new MelnevoIssue(id, "Issue " + id, "", "", "", 100, updated, status, false, null,
				Collections.emptyList(), Collections.emptyList(), parentId);
	}
}
