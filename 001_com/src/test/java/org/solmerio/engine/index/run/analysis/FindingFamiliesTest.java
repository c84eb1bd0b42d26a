package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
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
	 * through the server's request no longer counts among the findings of the file but among its
	 * tolerated ones, and after the removal of the blacklisting again among its findings.
	 */
	@Test
	void churnAndBlacklisting() throws Exception {
		// A parent commit without the violation makes the analysed head's churn list the finding
		// as added.
		commit("src/Main.java", "public class Main {\n}\n");
		analyse(javaProfile(), "src/Main.java", MAIN);
		TrackedFinding finding = readFindings("master").get(NAMING_FINDING);
		FindingChurnList churn = server.getIndexLayer()
				.openNonHistorizedProjectIndex(FindingChurnListIndex.class, PROJECT)
				.getEntry(new CommitDescriptor("master", time));
		List<String> added = new ArrayList<>();
		churn.getAddedFindings().forEach(addedFinding -> added.add(addedFinding.getId()));
		assertEquals(List.of(finding.getId()), added);

		// Shared prefix of the ADD and REMOVE events. Each request appends the type and closes the
		// object.
		String event = "{\"findingId\": \"" + finding.getId() + "\", \"user\": \"alice\", \"uniformPath\": "
				+ "\"src/Main.java\", \"type\": ";
		request("blacklist " + PROJECT + " master [" + event + "\"ADD\", \"blacklistInfo\": {\"findingId\": \""
				+ finding.getId() + "\", \"timestamp\": " + time + ", \"user\": \"alice\", \"rationale\": "
				+ "\"meant so\", \"type\": \"TOLERATION\"}}]");
		server.awaitAnalysis();
		// The values are [findings-count, tolerated-findings-count]: the tolerated finding moves
		// from the first to the second.
		assertEquals(List.of(0.0, 1.0), readFindingCounts());
		request("blacklist " + PROJECT + " master [" + event + "\"REMOVE\"}]");
		server.awaitAnalysis();
		assertEquals(List.of(1.0, 0.0), readFindingCounts());
	}

	/** Returns the findings count and the tolerated findings count of the file at the head of master. */
	private List<Object> readFindingCounts() throws Exception {
		PairList<String, String> metrics = new PairList<>();
		metrics.add("findings-count", "src/Main.java");
		metrics.add("tolerated-findings-count", "src/Main.java");
		// Values come back in the order the pairs were added.
		return openHead(MetricsIndex.class).getValues(metrics);
	}

	/**
	 * A pre-commit upload of a changed file and a deleted one through the server's request is analysed on the
	 * user's pre-commit branch, forked from the commit it is based on: the base's files and findings, with the
	 * change, less the deleted file. A second upload, based on a newer analysed master commit, follows that commit:
	 * its files and findings with the second upload's, none of the first upload's.
	 */
	@Test
	void preCommitUploadIsAnalysed() throws Exception {
		// Main starts clean. Other and Old violate the naming convention.
		commit("src/Main.java", "public class Main {\n}\n", "src/Other.java", MAIN.replace("Main", "Other"),
				"src/Old.java", MAIN.replace("Main", "Old"));
		createProjectAndAnalyse(javaProfile());
		// Based on the current HEAD: "path=file" uploads a changed file, and "-path" deletes one.
		request("precommit " + PROJECT + " alice " + git.getRepository().resolve("HEAD").getName()
				+ " src/Main.java=" + writeFile("Main.java", MAIN) + " -src/Old.java");
		server.awaitAnalysis();
		// On the pre-commit branch Main now violates, Old is gone and Other is unchanged.
		assertEquals(Set.of(NAMING_FINDING, "JAVA src/Other.java:2-2"),
				readFindings(PreCommitUtils.createPrecommitBranchName("alice")).keySet());
		// Master itself is untouched by the upload.
		assertEquals(Set.of("JAVA src/Old.java:2-2", "JAVA src/Other.java:2-2"), readFindings());

		// Adds a violating file and cleans Other, so the second upload's base differs from the
		// first's.
		commit("src/Added.java", MAIN.replace("Main", "Added"), "src/Other.java", "public class Other {\n}\n");
		retrieveGitChanges();
		// Only Loader is uploaded. The first upload's change to Main and deletion of Old must not
		// carry over.
		request("precommit " + PROJECT + " alice " + git.getRepository().resolve("HEAD").getName()
				+ " src/Loader.java=" + writeFile("Loader.java", MAIN.replace("Main", "Loader")));
		server.awaitAnalysis();
		String branch = PreCommitUtils.createPrecommitBranchName("alice");
		assertEquals(Set.of("JAVA src/Added.java:2-2", "JAVA src/Loader.java:2-2", "JAVA src/Old.java:2-2"),
				readFindings(branch).keySet());
		// The pre-commit commit's parent is the newest analysed master commit.
		assertEquals(List.of(new CommitDescriptor("master", time)), server.getIndexLayer()
				.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, PROJECT).getLatestCommitForBranch(branch)
				.get().getParentCommits());
	}

	/**
	 * A review of a file through the server's request sets the review status of the file and its
	 * rating.
	 */
	@Test
	void elementReview() throws Exception {
		analyse(reviewProfile(), "src/Main.java", MAIN);
		// Arguments are the project, branch, reviewing user, status and file.
		request("review " + PROJECT + " master bob rework src/Main.java");
		server.awaitAnalysis();
		assertEquals(EReviewStatus.REWORK + " bob", readReviewStatus());
		PairList<String, String> rating = new PairList<>();
		rating.add("rating", "src/Main.java");
		// the rating of a file in rework is red on all its lines
		assertEquals(1.0, ((Assessment) openHead(MetricsIndex.class).getValues(rating).get(0))
				.getColorRatio(ETrafficLightColor.RED));
	}

	/**
	 * A review staged before the project is loaded (as a backup import brings it with the project) is
	 * there once the project's first commit is analysed, without waiting for the retriever's period.
	 */
	@Test
	void reviewStagedBeforeFirstLoad() throws Exception {
		commit("src/Main.java", MAIN);
		ProjectConfiguration configuration = new ProjectConfiguration("Family project", PROJECT, "profile");
		configuration.setEmbeddedProfile(reviewProfile());
		configuration.addConnector(server.gitConnector(new File(directory, "repo")));
		// Creates the project directly instead of going through server.createProject, so it is not
		// loaded yet when the review arrives.
		new ProjectCreator(server.getIndexLayer(), new SpecificationLoader(), Optional.empty(),
				EInitializationReason.OTHER).createProject(configuration, true, false);
		request("review " + PROJECT + " master bob rework src/Main.java");
		// The reload loads the project for the first time, after the review has been staged.
		SchedulerCommunicator.sendSchedulerCommand(server.getIndexLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD, PROJECT);
		server.awaitAnalysis();
		assertEquals(EReviewStatus.REWORK + " bob", readReviewStatus());
	}

	/** Returns a profile for Java with the rating of reviewed files. */
	private static AnalysisProfile reviewProfile() {
		AnalysisProfile profile = javaProfile();
		AnalysisGroup reviewGroup = new AnalysisGroup("Code review");
		reviewGroup.setOptionValue("Review Rating", "true");
		QualityIndicator review = new QualityIndicator("Review");
		review.addGroup(reviewGroup);
		profile.addQualityIndicator(review);
		return profile;
	}

	/** Returns the review status of the file at the head of master and the user who gave it. */
	private String readReviewStatus() throws Exception {
		ElementReviewStatus status = openHead(ElementReviewStatusIndex.class).getValue("src/Main.java");
		// Gives null when no status is stored, so the assertion fails with a message rather than
		// an exception.
		return status == null ? null : status.getStatus() + " " + status.getLastChangeUser();
	}
}
