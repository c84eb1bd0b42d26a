package com.melnevo.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Tests the branch and file retrievers of multi-version file system repositories, whose revisions are the
 * directories below the input directory named {@code [branch@]timestamp}.
 */
class MultiVersionFileSystemRetrieversTest {

	@TempDir
	Path inputDirectory;

	private ConnectorConfiguration createConfiguration(String inputDirectoryPath) {
		ConnectorConfiguration configuration = new ConnectorConfiguration("Multi-Version File System");
		configuration.setOptionValue("Input directory", inputDirectoryPath);
		configuration.setOptionValue("Default branch name", "main");
		return configuration;
	}

	private void createRevisionDirectories(String... names) throws Exception {
		for (String name : names) {
			Files.createDirectories(inputDirectory.resolve(name));
		}
	}

	/** Directories without branch part belong to the default branch; each branch is reported once. */
	@Test
	void branchesAreTakenFromRevisionDirectoryNames() throws Exception {
		// Names without '@' (a date and a millisecond number) go to the default branch "main". The
		// two feature names use different timestamp formats, yet "feature" must appear only once.
		createRevisionDirectories("2024-01-01", "1700000000000", "feature@2024-01-15",
				"feature@2024-02-01_10-00-00");
		Set<String> branches = new MultiVersionFileSystemBranchRetriever().fetchBranches(true, "user", null,
				createConfiguration(inputDirectory.toString()));
		assertEquals(Set.of("main", "feature"), branches);
	}

	/** An input directory without revisions has no branches. */
	@Test
	void emptyInputDirectoryHasNoBranches() throws Exception {
		Set<String> branches = new MultiVersionFileSystemBranchRetriever().fetchBranches(true, "user", null,
				createConfiguration(inputDirectory.toString()));
		assertTrue(branches.isEmpty());
	}

	/** A directory that is not named [branch@]timestamp makes the request fail. */
	@Test
	void invalidRevisionDirectoryIsBadRequest() throws Exception {
		// A single badly named directory must fail the whole fetch, even though a valid one sits
		// next to it.
		createRevisionDirectories("2024-01-01", "not-a-revision");
		assertThrows(BadRequestException.class, () -> new MultiVersionFileSystemBranchRetriever().fetchBranches(true,
				"user", null, createConfiguration(inputDirectory.toString())));
	}

	/** The files are listed from the latest revision of the default branch. */
	@Test
	void filesAreReadFromLatestDefaultBranchRevision() throws Exception {
		// The later default-branch directory must be chosen. The feature revision is ignored even
		// though it is newer.
		createRevisionDirectories("2024-01-01", "2024-02-01", "feature@2024-03-01");
		Optional<String> directory = new MultiVersionFileSystemFilesRetriever(null)
				.getInputDirectory(createConfiguration(inputDirectory.toString()));
		// The result is the input path joined with the revision directory name by "/".
		assertEquals(Optional.of(inputDirectory.toString() + "/2024-02-01"), directory);
		assertTrue(new File(directory.get()).isDirectory());
	}

	/** Without revisions of the default branch there is no directory to list. */
	@Test
	void noDefaultBranchRevisionGivesNoDirectory() throws Exception {
		createRevisionDirectories("feature@2024-03-01");
		// The input path ends with "/". With only a feature revision, the result must still be
		// empty.
		assertEquals(Optional.empty(), new MultiVersionFileSystemFilesRetriever(null)
				.getInputDirectory(createConfiguration(inputDirectory.toString() + "/")));
	}
}
