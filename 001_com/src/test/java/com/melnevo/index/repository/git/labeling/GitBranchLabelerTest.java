/*
 * Builds a repository in which master and feature split from one commit and are joined again by a
 * merge commit. It then runs GitBranchLabeler on it as a command-line process. It checks the
 * printed labels, and the usage error when no repository is given.
 */
package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.CommandLineToolRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link GitBranchLabeler} from its main on a small repository with two branches and a merge. */
class GitBranchLabelerTest {

	@TempDir
	Path tempDir;

	@Test
	void labelsCommitsOfBothBranchesOldestFirst() throws Exception {
		File repository = tempDir.resolve("repo").toFile();
		String init;
		String feature;
		String master;
		String merge;
		// The initial branch is set explicitly so the expected output does not depend on Git's
		// configured default branch.
		try (Git git = Git.init().setInitialBranch("master").setDirectory(repository).call()) {
			init = commit(git, "a.txt", 1).name();
			git.checkout().setCreateBranch(true).setName("feature").call();
			feature = commit(git, "b.txt", 2).name();
			git.checkout().setName("master").call();
			master = commit(git, "c.txt", 3).name();
			// NO_FF with setCommit(false) only stages the merge; the next line commits it with the
			// day-4 author and committer, so its time is fixed.
			git.merge().include(git.getRepository().resolve("feature")).setCommit(false)
					.setFastForward(MergeCommand.FastForwardMode.NO_FF).call();
			merge = git.commit().setMessage("Merge branch 'feature'").setAuthor(person(4)).setCommitter(person(4))
					.call().name();
		}

		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), GitBranchLabeler.class.getName(), "-r",
				repository.toURI().toString(), "-p");

		assertEquals(0, run.exitCode, run.errorOutput);
		List<String> lines = Arrays.asList(run.output.split("\n"));
		// Commits are listed by time, days 1 to 4, each followed by its parents indented two
		// spaces; the root commit has no parents and is followed by an empty line.
		assertEquals(Arrays.asList(init + " on master", "", feature + " on feature", "  " + init + " on master",
				master + " on master", "  " + init + " on master", merge + " on master", "  " + master + " on master",
				"  " + feature + " on feature"), lines.subList(0, 9));
		// Only the prefix is checked, since the duration changes from run to run.
		assertTrue(lines.get(9).startsWith("Processing took "));
	}

	@Test
	void missingRepositoryGivesUsage() throws Exception {
		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), GitBranchLabeler.class.getName(), "-p");

		assertEquals(1, run.exitCode);
		assertTrue(run.errorOutput.contains("Repository path missing!"), run.errorOutput);
		// Usage may be printed to either stream, so both are searched.
		assertTrue((run.output + run.errorOutput).contains("-r, --repository"));
	}

	private static RevCommit commit(Git git, String file, int day) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), file.getBytes());
		git.add().addFilepattern(file).call();
		return git.commit().setMessage(file).setAuthor(person(day)).setCommitter(person(day)).call();
	}

	private static PersonIdent person(int day) {
		// Each day adds a whole day of milliseconds, so every commit gets a distinct UTC time one
		// day after the one before; the long literal keeps day * 86_400_000L in long arithmetic.
		return new PersonIdent("Tester", "tester@example.org", new Date(1_577_836_800_000L + day * 86_400_000L),
				TimeZone.getTimeZone("UTC"));
	}
}
