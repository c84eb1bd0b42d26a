package com.melnevo.index.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterMappingSupport;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor persists a pre-commit upload. The main tasks are to add the
 * files to the RepositoryContent, create a virtual ProjectRepositoryChange,
 * merge the commit tree with the existing one, and create a repository log
 * entry illustrating the update.
 */
@ASolmeRioProcessor
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	/** The meta index. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	/** The index of the basic token elements. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index")
	public BasicTokenElementIndex basicElementIndex;

	/** The ProjectRepositoryChangeIndex. */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** Branching layer in which the external uploads are stored. */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "branching-layer")
	public IBranchingLayer preCommitUploadStagingBranchingLayer;

	/**
	 * The ICommitTree Index that is being filled by this processor. It contains
	 * commits with a tree structure over the pre-commit uploads in this repository.
	 */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Set of all programming languages that were configured in the analysis
	 * profile for the repository.
	 */
	private Set<ELanguage> configuredLanguages;

	/** Sets the commit tree index; the delta must not be empty. */
	@ASolmeRioParameter(name = "precommit-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
									  @ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// Scheduling requires a non-empty delta; an empty one is treated as an error, not as
		// nothing to do.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> scheduledNodes) throws SolmeRioException {
		// Exactly one node per run: the work below handles a single upload and merges only its
		// tree.
		CCSMAssert.isTrue(scheduledNodes.size() == 1, "For pre-commit we expect exactly one node"
				+ " and no interference with other repos!");

		// The configured languages are reloaded on every run, so changes to the analysis profile
		// apply to the next upload.
		configuredLanguages = AnalysisProfileUtils.getSupportedLanguages(metaIndex);

		// Get the log and content information of the upload.
		PreCommitUploadCommit uploadInfo = getExternalUploadIndex(scheduledNodes.get(0)).getCommitInfo();

		PairList<String, BasicTokenElementInfo> contentChanges = new PairList<>();
		PairList<String, ElementHistoryEntry> historyChanges = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		// Handle added and changed files
		insertFiles(uploadInfo, contentChanges, historyChanges, changeEntries, repositoryLogFileEntries, ERepositoryChangeType.ADD,
				uploadInfo.getNewFiles());
		// Added files are processed before changed files, so a path in both lists gets two history
		// entries and its content from the changed list is written last.
		insertFiles(uploadInfo, contentChanges, historyChanges, changeEntries, repositoryLogFileEntries, ERepositoryChangeType.EDIT,
				uploadInfo.getChangedFiles());

		// The content of added and changed files is written before deletions run, so a path that
		// is also listed as deleted ends up removed.
		basicElementIndex.setValues(contentChanges);

		// Handle deleted files
		handleDeletions(uploadInfo, historyChanges, changeEntries, repositoryLogFileEntries);

		// The history is written only after the deletions have added their entries, so all three
		// change types go into one write.
		elementHistoryIndex.setValues(historyChanges);

		// The file log and change entries are written before the commit tree is merged, so the
		// merged tree refers to changes that are already recorded.
		logFileIndex.insertEntries(repositoryLogFileEntries);
		projectRepositoryChangeIndex.addChangedFiles(changeEntries);

		// With file changes correctly documented we merge the commit tree of the branch with the existing tree.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), "__precommit__");

		// In the end the changes are logged.
		writeRepositoryLogEntry(currentCommit, PreCommitUploadChangeRetriever.REVISION_PREFIX,
				PreCommitUploadChangeRetriever.toRevisionString(currentCommit),
				uploadInfo.getUsername(), uploadInfo.getNewFiles().size(),
				uploadInfo.getChangedFiles().size(), uploadInfo.getDeletedFiles().size());
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		// Must equal PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER.
		return "precommit";
	}

	/** {@inheritDoc} */
	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_COMMIT;
	}

	/**
	 * Save the information about newly added or changed files to the correct
	 * indices.
	 */
	private void insertFiles(PreCommitUploadCommit uploadInfo,
							 PairList<String, BasicTokenElementInfo> contentValues,
							 PairList<String, ElementHistoryEntry> historyValues, List<RepositoryChangeEntry> changeEntries,
							 List<RepositoryLogFileEntry> repositoryLogFileEntries, ERepositoryChangeType changeType,
							 PairList<String, String> pathAndContent) {

		// The language is detected from the file name, with the content also passed in, and is
		// limited to the languages configured in the profile.
		pathAndContent.forEach((uniformPath, content) -> {
			// Identify the language of a file
			ELanguage language = RepositoryContentUpdaterMappingSupport.getLanguageFromElementName(configuredLanguages,
					UniformPathUtils.getElementName(uniformPath), content);

			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			contentValues.add(uniformPath, new BasicTokenElementInfo(uniformPath, language, content,
					CollectionUtils.emptyList(), // do not record token issues
					CollectionUtils.emptyList())); // do not record errors
			// The change entry is keyed to the upload's own commit, while the history and log
			// entries use currentCommit.
			changeEntries.add(new RepositoryChangeEntry(uniformPath, PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
					changeType,
					uploadInfo.getCommit()));
			// The false flag marks the file as present here, unlike deletions, which pass true.
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPath, false));
		});
	}

	/** Handle deleted files. */
	private void handleDeletions(PreCommitUploadCommit uploadInfo, PairList<String, ElementHistoryEntry> historyValues,
								 List<RepositoryChangeEntry> changeEntries, List<RepositoryLogFileEntry> repositoryLogFileEntries)
			throws StorageException {

		// Deletions get only history, change and log entries, and no content entry.
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
			changeEntries.add(new RepositoryChangeEntry(deletedPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), ERepositoryChangeType.DELETE, uploadInfo
					.getCommit()));
			repositoryLogFileEntries
					.add(new RepositoryLogFileEntry(currentCommit, deletedPath, true));
		}

		// Content is removed in one batch after the loop, using the sorted list of deleted paths.
		basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
	}

	/** {@inheritDoc} */
	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return preCommitUploadStagingBranchingLayer;
	}

	/** {@inheritDoc} */
	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(IStore store) {
		// A fresh index wrapper over the given store; the same class is used by the change
		// retriever.
		return new PreCommitUploadStagingIndex(store);
	}

}
