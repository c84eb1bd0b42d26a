package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Base class of the processors that apply the changes of a commit of a repository (handed out by the change
 * retriever) to the indexes: the content of the changed files (as text and raw), their history, the repository
 * log, the revisions and the first code commit of the branch.
 * The first commit of a branch without parent in the tree is imported completely.
 */
public abstract class RepositoryContentUpdaterBase extends SolmeRioProcessorBase {

	/** The (adjusted) commit to apply. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/** The commit tree of the repository. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "r-index")
	public CommitTreeIndex commitTreeIndex;

	/** The content of the files. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public BasicTokenElementIndex contentIndex;

	/** The raw content of the files, which model analyses read. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index")
	public BinaryElementIndex binaryContentIndex;

	/** The history of the files. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/** The repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex logIndex;

	/** The files touched by the commits. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/** The revisions of the commits. */
	@ASolmeRioFieldParameter(parameter = "repository-revisions", attribute = "rw-index")
	public RepositoryRevisionIndex revisionIndex;

	/** The first commit with code of each branch, which uploads of analysis results wait for. */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/** The uniform paths of the files by file name, which map paths of reports to files. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "rw-index")
	public PathLookupIndex pathLookupIndex;

	/** The analysis reports committed to the repository, each as "Ant pattern -> report format". */
	@ASolmeRioFieldParameter(parameter = "report-mapping", attribute = "value")
	public List<String> reportMappings = new ArrayList<>();

	/** The content of the analysis reports, which the report integrator parses. */
	@ASolmeRioFieldParameter(parameter = "report-content", attribute = "rw-index")
	public ReportContentIndex reportContentIndex;

	/** The meta index, whose project configuration names the languages of the profile. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	@Override
	public Void process() throws SolmeRioException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		CommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());
		CCSMAssert.isNotNull(node, () -> "Expected commit tree to contain node for " + currentCommit);
		if (node.getState() == ECommitTreeNodeState.SKIPPED) {
			return null;
		}
		try (IRepositoryConnection connection = createRepositoryConnection()) {
			RepositoryChangeSet changeSet = determineChangeSet(connection, node, commitTree);
			applyChanges(connection, node.getRevision(), changeSet, connection.getConnectionIdentifier());
		} catch (RepositoryException e) {
			throw new SolmeRioException("Could not update content for " + currentCommit + ": " + e.getMessage(), e);
		}
		return null;
	}

	/** Returns the changes relative to the first parent, or all files if the commit has no parent in the tree. */
	private RepositoryChangeSet determineChangeSet(IRepositoryConnection connection, CommitTreeNode node,
			CommitTree commitTree) throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = node.getParentRevisions();
		if (!parentRevisions.isEmpty() && commitTree.nodeExists(parentRevisions.get(0))) {
			return connection.getChangeSet(node.getRevision(), parentRevisions.get(0));
		}
		Pair<String, String> authorAndMessage = connection.getAuthorAndCommitMessage(node.getRevision(),
				parentRevisions);
		RepositoryChangeSet changeSet = new RepositoryChangeSet(node.getRevision().getRevision(), currentCommit,
				authorAndMessage.getFirst(), authorAndMessage.getSecond(), null, 0);
		List<String> paths = new ArrayList<>(connection.crawl(node.getRevision()));
		Collections.sort(paths);
		for (String path : paths) {
			changeSet.addChange(path, ERepositoryChangeType.ADD);
		}
		return changeSet;
	}

	/** Writes the changes to the indexes. */
	private void applyChanges(IRepositoryConnection connection, CommitTreeRevision revision,
			RepositoryChangeSet changeSet, String repositoryIdentifier) throws RepositoryException, StorageException {
		List<String> addedOrEditedPaths = new ArrayList<>();
		List<String> deletedPaths = new ArrayList<>();
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		int numAdded = 0;
		int numEdited = 0;
		for (RepositoryChangeEntry change : changeSet.getChanges()) {
			String path = change.getUniformPath();
			boolean deleted = change.getChangeType() == ERepositoryChangeType.DELETE;
			logFileEntries.add(new RepositoryLogFileEntry(currentCommit, path, deleted));
			if (deleted) {
				deletedPaths.add(path);
				historyEntries.add(path, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
				continue;
			}
			addedOrEditedPaths.add(path);
			if (change.getChangeType() == ERepositoryChangeType.EDIT) {
				numEdited++;
				historyEntries.add(path, new ElementHistoryEntry(ERepositoryChangeType.EDIT, currentCommit));
			} else if (change.getOriginCommit() != null) {
				numAdded++;
				historyEntries.add(path, new ElementHistoryEntry(ERepositoryChangeType.ORIGIN_CHANGE, currentCommit,
						change.getOriginPath()));
			} else {
				numAdded++;
				historyEntries.add(path, new ElementHistoryEntry(change.getChangeType(), currentCommit));
			}
		}

		List<byte[]> contents = connection.getContent(addedOrEditedPaths, revision);
		PairList<String, BasicTokenElementInfo> elements = new PairList<>();
		PairList<String, byte[]> binaryElements = new PairList<>();
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getSupportedLanguages(metaIndex);
		for (int i = 0; i < addedOrEditedPaths.size(); ++i) {
			String path = addedOrEditedPaths.get(i);
			String content = new String(contents.get(i), StandardCharsets.UTF_8);
			binaryElements.add(path, contents.get(i));
			elements.add(path, new BasicTokenElementInfo(path, RepositoryContentUpdaterMappingSupport
					.getLanguageFromElementName(configuredLanguages, UniformPathUtils.getElementName(path), content),
					content, Collections.emptyList(), Collections.emptyList()));
		}
		contentIndex.setValues(elements);
		contentIndex.removeValues(deletedPaths);
		pathLookupIndex.updatePaths(addedOrEditedPaths, deletedPaths);
		for (String path : deletedPaths) {
			if (getReportFormat(path) != null) {
				reportContentIndex.removeValues(Collections.singletonList(path));
			}
		}
		for (int i = 0; i < addedOrEditedPaths.size(); ++i) {
			EReportFormat format = getReportFormat(addedOrEditedPaths.get(i));
			if (format != null) {
				reportContentIndex.setValue(addedOrEditedPaths.get(i),
						new ReportContent(format, new String(contents.get(i), StandardCharsets.UTF_8), null));
			}
		}
		binaryContentIndex.setValues(binaryElements);
		binaryContentIndex.removeValues(deletedPaths);
		elementHistoryIndex.setValues(historyEntries);
		logFileIndex.insertEntries(logFileEntries);
		logIndex.setEntry(new RepositoryLogEntry(revision.getRevision(), currentCommit, changeSet.getMessage(),
				changeSet.getAuthor(), numAdded, numEdited, deletedPaths.size(), repositoryIdentifier,
				ECommitType.CODE_COMMIT));
		revisionIndex.addRevision(revision.getRevision(), currentCommit);
		firstCodeCommitIndex.insertCodeCommit(currentCommit);
	}

	/** Returns the format of the report mapping whose pattern matches the path; {@code null} if none does. */
	private EReportFormat getReportFormat(String path) {
		for (String mapping : reportMappings) {
			String[] patternAndFormat = mapping.split("->");
			if (AntPatternDirectoryScanner.convertAntPattern(patternAndFormat[0].trim()).matcher(path).matches()) {
				return EReportFormat.valueOf(patternAndFormat[1].trim());
			}
		}
		return null;
	}
}
