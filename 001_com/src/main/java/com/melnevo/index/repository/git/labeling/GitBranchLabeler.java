package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * GitBranchLabeler is a small CLI tool to just label the branches of a Git repository.
 */
public class GitBranchLabeler extends CommandLineBase {
	
	/** The default branch, "master" per default */
	private String defaultBranchName = "master";
	
	/** The repository path */
	private URI repositoryPath;
	
	/** The branch regex include/exclude support */
	private final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();
	
	/** Whether to display parent commits for every commit after the commit's trace. */
	private boolean showParents = false;
	
	/** Set the default branch name */
	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}
	
	/** Set the repository path */
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			// Only the URI syntax is checked here; whether the repository exists is found out
			// later, when it is opened.
			repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			System.err.println("Invalid repository path: " + e.getMessage());
			// A bad path ends the process at option parsing, before run is reached.
			System.exit(1);
		}
	}
	
	/** Adds a branch include pattern */
	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}
	
	/** Adds a branch exclude pattern */
	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}
	
	/** Enables showing the parents of each commit in the output */
	@Option(shortName = 'p', longName = "parents", description = "Shows commit parents in the output")
	public void showParents() {
		this.showParents = true;
	}
	
	/** Runs this labeling step */
	private void run() {
		// printUsageAndExit ends the process, so the connection is never built without a path.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}
		try {
			// The connection uses placeholder names, empty credentials, no file include/exclude
			// patterns and in-memory stores, so nothing is persisted between runs.
			GitRepositoryConnection connection = new GitRepositoryConnection("test", defaultBranchName,
					new IncludeExcludeAntPatternSupport(), new IncludeExcludeAntPatternSupport(), "", "", true,
					branchIncludesExcludes, repositoryPath, "", "",
					null, "project", new GitRepositoryInfoIndex(new InMemoryStore()),
					false, 10, Optional.empty());
			
			// The measured time covers tree expansion and output, but not setting up the
			// connection.
			long start = System.currentTimeMillis();
			// The tree starts empty from a fresh in-memory store, so each run labels the whole
			// history.
			CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			connection.expandCommitTree(commitTree);
			
			// Nodes are printed oldest first by original timestamp.
			commitTree.getAllNodes().stream()
					.sorted(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
					.map(this::formatNodeForOutput)
					.forEach(System.out::println);
			System.out.println("Processing took " + ((System.currentTimeMillis() - start) / 1000.0) + " sec");
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are printed and the process still exits normally.
			e.printStackTrace();
		}
	}
	
	/** Formats a node's revision, optionally followed by its parent revisions */
	private String formatNodeForOutput(CommitTreeNode node) {
		String output = node.getRevision().toString();
		if (showParents) {
			// Each parent goes on its own line, indented by two spaces. A node with no parents
			// still gets a trailing empty line.
			output += "\n" + node.getParentRevisions().stream().map(parent -> "  " + parent.toString())
					.collect(Collectors.joining("\n"));
		}
		return output;
	}
	
	/** Runs this tool */
	public static void main(String[] args) {
		DriverUtils.initLogger();
		
		GitBranchLabeler gitBranchLabeler = new GitBranchLabeler();
		// Options are applied through their setters before run, so the default branch name
		// "master" holds only if -d is not given.
		gitBranchLabeler.initFromCommandLine(args);
		gitBranchLabeler.run();
	}
	
}
