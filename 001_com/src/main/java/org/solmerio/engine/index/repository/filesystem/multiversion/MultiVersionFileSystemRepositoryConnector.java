package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Parameters of the processors of multi-version file system repositories (the names match those that
 * {@link MultiVersionFileSystemRepositoryConnectorDescriptor} sets) and creation of the connection.
 */
public class MultiVersionFileSystemRepositoryConnector implements ISolmeRioParameterObject {

	/** The directory that contains the revision directories. */
	@ASolmeRioFieldParameter(parameter = "input-directory", attribute = "value", description = "Directory with one sub-directory per revision.")
	public String inputDirectory;

	/** The identifier of the connector within the project. */
	@ASolmeRioFieldParameter(parameter = "connection-identifier", attribute = "value", description = "Identifies the connector within the project.")
	public String connectionIdentifier;

	/** The name of the default branch. */
	@ASolmeRioFieldParameter(parameter = "default-branch", attribute = "value", description = "The branch of revision directories without branch name.")
	public String defaultBranchName;

	/** A path within each revision directory to restrict the analysis to (may be empty). */
	@ASolmeRioFieldParameter(parameter = "path-suffix", attribute = "value", optional = true, description = "Path within each revision to analyze.")
	public String pathSuffix = "";

	/** The date or revision to start the analysis at (may be empty). */
	@ASolmeRioFieldParameter(parameter = "start", attribute = "value", optional = true, description = "Date or revision to start at.")
	public String startDateOrRevision = "";

	/** The date or revision to end the analysis at (may be empty). */
	@ASolmeRioFieldParameter(parameter = "end", attribute = "value", optional = true, description = "Date or revision to end at.")
	public String endDateOrRevision = "";

	/** Whether branches other than the default branch are analyzed. */
	@ASolmeRioFieldParameter(parameter = "branching", attribute = "enabled", optional = true, description = "Whether branches are analyzed.")
	public boolean branchingEnabled = false;

	/** Patterns for the files to analyze as code. */
	private final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Patterns for the files to analyze as test code. */
	private final IncludeExcludeAntPatternSupport testCodePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Patterns for the branches to analyze. */
	private final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** Adds an include pattern for code files. */
	@ASolmeRioParameter(name = "code-include", description = "Ant pattern of code files to analyze.")
	public void addCodeIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		// Each call adds one more pattern; calls accumulate and are never replaced.
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for code files. */
	@ASolmeRioParameter(name = "code-exclude", description = "Ant pattern of code files to skip.")
	public void addCodeExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Adds an include pattern for test code files. */
	@ASolmeRioParameter(name = "test-code-include", description = "Ant pattern of test code files.")
	public void addTestCodeIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		testCodePatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for test code files. */
	@ASolmeRioParameter(name = "test-code-exclude", description = "Ant pattern of files that are no test code.")
	public void addTestCodeExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		testCodePatternSupport.addExcludePattern(pattern);
	}

	/** Adds an include pattern for branches. */
	@ASolmeRioParameter(name = "branch-include", description = "Regular expression of branches to analyze.")
	public void addBranchIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		// Branch patterns are regular expressions, unlike the Ant patterns used for files.
		branchPatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for branches. */
	@ASolmeRioParameter(name = "branch-exclude", description = "Regular expression of branches to skip.")
	public void addBranchExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		branchPatternSupport.addExcludePattern(pattern);
	}

	/** Creates the connection to the repository. */
	public MultiVersionFileSystemRepositoryConnection createConnection() throws RepositoryException {
		// Only the input directory is checked; null or blank is rejected. The identifier in the
		// message may be null.
		if (inputDirectory == null || inputDirectory.trim().isEmpty()) {
			throw new RepositoryException("No input directory given for " + connectionIdentifier);
		}
		// The defaults are an empty path suffix, empty start and end, and branching disabled. The
		// base constructor maps a null path suffix to empty. The pattern objects held by this
		// connector are passed as they are.
		return new MultiVersionFileSystemRepositoryConnection(new File(inputDirectory), pathSuffix,
				connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
	}
}
