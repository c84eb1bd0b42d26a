package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

/** The families that work on the findings and the files: finding churn, blacklisting, pre-commit, reviews and notifications. */
class FindingFamiliesTest extends AnalysisFamilyTestBase {

	/** A class whose method violates the naming convention. */
	private static final String MAIN = "public class Main {\n\tvoid Bad_Name() {\n\t}\n}\n";

	/** The finding of the naming violation. */
	private static final String NAMING_FINDING = "JAVA src/Main.java:2-2";

	/**
	 * The churn of a commit adding a naming violation lists the added finding; a finding blacklisted
	 * (as the finding's page does: an event staged for the blacklist's change retriever, which is then
	 * requested) no longer counts among the findings of the file but among its tolerated ones.
	 */
	@Test
	void churnAndBlacklisting() throws Exception {
		commit("src/Main.java", "public class Main {\n}\n");
		analyse(javaProfile(), "src/Main.java", MAIN);
		TrackedFinding finding = readFindings("master").get(NAMING_FINDING);
		FindingChurnList churn = server.getIndexLayer()
				.openNonHistorizedProjectIndex(FindingChurnListIndex.class, PROJECT)
				.getEntry(new CommitDescriptor("master", time));
		List<String> added = new ArrayList<>();
		churn.getAddedFindings().forEach(addedFinding -> added.add(addedFinding.getId()));
		assertEquals(List.of(finding.getId()), added);

		long blacklistTime = time + 60_000;
		FindingBlacklistStagingIndex staging = server.getIndexLayer().openProjectIndex(PROJECT,
				FindingBlacklistStagingIndex.class, HistoryAccessOption.readHeadWriteTimestamp("master", blacklistTime));
		staging.setCommitInfo(new FindingBlacklistCommit(new CommitDescriptor("master", blacklistTime),
				List.of(FindingBlacklistEvent.createAddedEvent(finding.getId(), new FindingBlacklistInfo(finding.getId(),
						blacklistTime, "alice", "meant so", EFindingBlacklistType.TOLERATION), "alice", "src/Main.java"))));
		server.scheduleTrigger(PROJECT, "FindingBlacklistChangeRetriever");
		awaitRun("FindingBlacklistChangePersister@master:" + blacklistTime);
		PairList<String, String> metrics = new PairList<>();
		metrics.add("findings-count", "src/Main.java");
		metrics.add("tolerated-findings-count", "src/Main.java");
		assertEquals(List.of(0.0, 1.0), server.getIndexLayer()
				.openProjectIndex(PROJECT, MetricsIndex.class, HistoryAccessOption.readHead("master")).getValues(metrics));
	}

	/**
	 * A pre-commit upload of a changed file (staged as the pre-commit upload does, then its change
	 * retriever requested) is analysed on the user's pre-commit branch, forked from the commit it is
	 * based on.
	 */
	@Test
	void preCommitUploadIsAnalysed() throws Exception {
		commit("src/Main.java", "public class Main {\n}\n");
		createProjectAndAnalyse(javaProfile());
		PairList<String, String> changedFiles = new PairList<>();
		changedFiles.add("src/Main.java", MAIN);
		PreCommitUploadCommit upload = new PreCommitUploadCommit("alice", new ParentedCommitDescriptor(
				new CommitDescriptor("master", time)), new PairList<>(), changedFiles, List.of());
		server.getIndexLayer().openProjectIndex(PROJECT, PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(upload.getCommit().getBranchName(),
						upload.getCommit().getTimestamp())).setCommitInfo(upload);
		server.scheduleTrigger(PROJECT, "PreCommitUploadChangeRetriever");
		awaitRun("PreCommitUploadPersister@" + upload.getCommit());
		assertEquals(Set.of(NAMING_FINDING), readFindings(upload.getCommit().getBranchName()).keySet());
		assertEquals(Set.of(), readFindings());
	}

	/**
	 * A review of a file (staged as the file's review page does, then the reviews' change retriever
	 * requested) sets the review status of the file and its rating.
	 */
	@Test
	void elementReview() throws Exception {
		AnalysisProfile profile = javaProfile();
		AnalysisGroup reviewGroup = new AnalysisGroup("Code review");
		reviewGroup.setOptionValue("Review Rating", "true");
		QualityIndicator review = new QualityIndicator("Review");
		review.addGroup(reviewGroup);
		profile.addQualityIndicator(review);
		analyse(profile, "src/Main.java", MAIN);
		long reviewTime = time + 60_000;
		server.getIndexLayer().openProjectIndex(PROJECT, ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("master", reviewTime)).setCommitInfo(new ElementReviewCommit(
						new CommitDescriptor("master", reviewTime), "bob", "src/Main.java", EReviewStatus.REWORK));
		server.scheduleTrigger(PROJECT, "ElementReviewChangeRetriever");
		awaitRun("ElementReviewChangePersister@master:" + reviewTime);
		ElementReviewStatus status = openHead(ElementReviewStatusIndex.class).getValue("src/Main.java");
		assertEquals(EReviewStatus.REWORK + " bob", status.getStatus() + " " + status.getLastChangeUser());
		PairList<String, String> rating = new PairList<>();
		rating.add("rating", "src/Main.java");
		// the rating of a file in rework is red on all its lines
		assertEquals(1.0, ((Assessment) openHead(MetricsIndex.class).getValues(rating).get(0))
				.getColorRatio(ETrafficLightColor.RED));
	}
}
