/*
 * Builds a commit history from archives stored in an Artifactory repository and serves file lists,
 * change sets and contents for its revisions. expandCommitTreeNodes searches for items, derives a
 * branch, revision and timestamp from each item's path, records each revision's archive paths in
 * the archive index held by repositoryInfo, and adds new revisions to the commit tree with their
 * branch's latest node as parent. getChangeSet, crawl and getContent then read per-path bytes from
 * that index, downloading and unpacking each archive's zip entries the first time a revision needs
 * them. Archives that change under an already-known revision trigger a rollback, and a failed
 * download marks the archive failed and requests a reschedule.
 */
package com.melnevo.index.repository.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifactory.SimpleArtifactoryClient.ItemData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IRepositoryConnection} implementation for Artifactory.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The information about the repository. */
    private final ArtifactoryRepositoryInfo repositoryInfo;

    /**
     * The timestamp of the start revision for importing. Everything before will NOT be imported.
     */
    private final long startTimestamp;

    /**
     * The timestamp of the end revision for importing. Everything after will NOT be imported.
     */
    private final long endTimestamp;

    /**
     * States in which the import should always ignore files that are older than
     * {@code ignoreChangesOlderThanDays} days.
     */
    private static final EnumSet<EAnalysisState> STATES_TO_IGNORE_OLD_UPLOADS = EnumSet
            .of(EAnalysisState.LIVE_ANALYSIS);

    /** Constructor. */
    protected ArtifactoryRepositoryConnection(String connectionIdentifier,
            String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport,
            IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision, String endDateOrRevision,
            boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
            ArtifactoryRepositoryInfo repositoryInfo) throws RepositoryException {
        // The base class receives the pattern supports and the raw start and end strings; this
        // class keeps its own timestamp bounds below for filtering items.
        super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
                endDateOrRevision, branchingEnabled, branchPatternSupport);

        this.repositoryInfo = repositoryInfo;

        // 0 and Long.MAX_VALUE are the widest possible lower and upper bounds, passed alongside
        // the start and end strings.
        this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
        this.endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
    }

    @Override
    protected Optional<Long> convertRevisionToTimestamp(String startDateRevision) throws RepositoryException {
        // Revision strings are resolved by repositoryInfo against the default branch; an empty
        // result means the revision has no known timestamp.
        return repositoryInfo.resolveTimestamp(startDateRevision, defaultBranchName);
    }

    @Override
    public String getLocationDescription() {
        // ensureEndsWith makes the join work whether or not the configured uri already ends in a
        // slash, e.g. "a/b" and "a/b/" both yield "a/b/" followed by the repository name.
        String baseUrl = StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/");
        return baseUrl + repositoryInfo.repositoryName;
    }

    @Override
    public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
        // Revisions already in the tree are only checked for changed archives, while all others
        // become new nodes.
        Set<CommitTreeRevision> existingRevisions = extractExistingRevisions(commitTree);

        // The search only returns items created after this boundary, which stays 0 unless the
        // live-analysis cutoff applies.
        long createdAfterTimestamp = getLowerTimestampBoundaryForChanges();
        List<ItemData> dataItems = repositoryInfo.createClient().findItems(repositoryInfo.repositoryName,
                repositoryInfo.getNameSearchPatterns(), repositoryInfo.getPathSearchPatterns(), createdAfterTimestamp);

        // An empty tree marks the initial import, which also pulls in the newest default-branch
        // revision at or before the start timestamp.
        SetMap<ArtifactoryRevision, String> pathsByRevision = buildRevisionToPathMap(dataItems,
                existingRevisions.isEmpty());

        // sort revisions so that parent revisions are put into the commit tree before their children
        List<ArtifactoryRevision> sortedRevisions = CollectionUtils.sort(pathsByRevision.getKeys(),
                Comparator.comparingLong(ArtifactoryRevision::getTimestamp));
        // Timestamp order matters because determineParentRevisions reads the branch tip at the
        // moment a node is added, so each revision gets the previous revision of its branch as
        // parent.
        for (ArtifactoryRevision revision : sortedRevisions) {
            Set<String> archivePaths = pathsByRevision.getCollection(revision);
            try {
                // updateArchivesForRevision records the archive paths for the revision and reports
                // whether they differ from what was stored before.
                boolean hadUpdate = repositoryInfo.archiveIndex.updateArchivesForRevision(revision, archivePaths);
                if (existingRevisions.contains(revision)) {
                    // revision was already in the commit tree, we only needed to determine whether we need to trigger
                    // a rollback.
                    requestRollbackIfUpdateOccurred(hadUpdate, revision, archivePaths);
                } else {
                    // The node's parent is whatever revision currently heads the same branch in
                    // the tree.
                    commitTree.addNode(revision, revision.getTimestamp(),
                            determineParentRevisions(revision, commitTree));
                }
            } catch (StorageException e) {
                // Storage failures are wrapped so callers only handle RepositoryException.
                throw new RepositoryException(e);
            }
        }
        // The result reports full expansion and actual work on every call, even when no revision
        // was added.
        return CommitTreeExpansionResult.builder()
                .withFullyExpanded(true)
                .withPerformedActualWork(true)
                .build();
    }

    private static void requestRollbackIfUpdateOccurred(boolean hadUpdate, ArtifactoryRevision revision,
            Set<String> archivePaths) throws RepositoryNeedsRollbackException {
        if (hadUpdate) {
            // The rollback target is one millisecond before the changed revision on its branch, so
            // re-analysis includes that revision again; a revision at 1000 rolls back to 999.
            throw new RepositoryNeedsRollbackException("Artifacts for revision " + revision + " changed after "
                    + "processing:\n" + StringUtils.concat(archivePaths, ", "), Collections.singletonMap(
                    revision.getBranchName(), revision.getTimestamp() - 1));
        }
    }

    private static List<CommitTreeRevision> determineParentRevisions(ArtifactoryRevision revision,
            ICommitTree commitTree) {
        List<CommitTreeRevision> parentRevisions = Collections.emptyList();
        // Branch tips map each branch name to the revision most recently contained in the tree for
        // it.
        Map<String, String> branchTips = commitTree.getLatestContainedRevisionByBranch();
        String parentRevision = branchTips.get(revision.getBranchName());
        // The first revision seen on a branch has no tip yet and is added as a root with an empty
        // parent list.
        if (parentRevision == null) {
            return parentRevisions;
        }
        return Collections.singletonList(new CommitTreeRevision(parentRevision, revision.getBranchName()));
    }

    /**
     * Builds a {@link SetMap} from {@link ArtifactoryRevision}s to the paths of archives containing changes since the
     * analysis start date relative to the given <code>dataItems</code>.
     *
     * For the initial import, the {@link ArtifactoryRevision} with the newest timestamp on the default branch before
     * the start date will be included in the result to allow for a proper set of changes.
     */
    @VisibleForTesting
    SetMap<ArtifactoryRevision, String> buildRevisionToPathMap(List<ItemData> dataItems, boolean isInitialImport)
            throws RepositoryException {
        // Each item passes three filters in order (path suffix, branch, revision and timestamp);
        // failing any one records its path as unmatched and skips it.
        List<String> unmatchedPaths = new ArrayList<>();
        SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();
        Pair<ArtifactoryRevision, Set<String>> revisionToImportOnDefaultBranch = null;
        long lowerTimestampBoundaryForChanges = getLowerTimestampBoundaryForChanges();
        for (ItemData item : dataItems) {
            String fullPath = item.getFullPath();
            // With a configured suffix, only paths that begin with it are considered.
            if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
                unmatchedPaths.add(fullPath);
                continue;
            }
            Optional<String> branchName = getBranchName(fullPath);
            if (!branchName.isPresent()) {
                unmatchedPaths.add(fullPath);
                continue;
            }

            Optional<Pair<String, Long>> revisionAndTimestamp = determineRevisionAndTimestamp(repositoryInfo, fullPath,
                    item, branchName.get());
            if (!revisionAndTimestamp.isPresent()) {
                unmatchedPaths.add(fullPath);
                continue;
            }
            String revision = revisionAndTimestamp.get().getFirst();
            long timestamp = revisionAndTimestamp.get().getSecond();

            // The candidate is computed before the time filter because it deliberately looks at
            // items from before the start timestamp, which the filter would drop.
            if (isInitialImport) {
                revisionToImportOnDefaultBranch = computeRevisionToImportOnDefaultBranch(
                        revisionToImportOnDefaultBranch, item, branchName.get(), revision, timestamp);
            }
            // Items outside the time window are skipped here but may already have become the
            // initial-import candidate above.
            if (!isTimestampIncluded(timestamp, lowerTimestampBoundaryForChanges)) {
                continue;
            }
            ArtifactoryRevision artifactoryRevision = new ArtifactoryRevision(revision, branchName.get(), timestamp);
            // Several archives sharing one revision are grouped under the same key in the set map.
            pathsByRevision.add(artifactoryRevision, fullPath);
        }

        // The candidate revision and its paths are added after the loop, once the newest
        // qualifying timestamp is known.
        if (revisionToImportOnDefaultBranch != null) {
            pathsByRevision.addAll(revisionToImportOnDefaultBranch.getFirst(), revisionToImportOnDefaultBranch.getSecond());
        }

        if (!unmatchedPaths.isEmpty()) {
            // The supplier defers building the message until warn logging is enabled, and the
            // joined path list is cut to 2000 characters with a trailing "...".
            LOGGER.warn("Unable to match paths: {}", () -> StringUtils.truncate(StringUtils.concat(unmatchedPaths, ", "),
                    2000, "..."));
        }

        return pathsByRevision;
    }

    private boolean isTimestampIncluded(long timestamp, long lowerTimestampBoundaryForChanges) {
        // All three bounds are inclusive; with start 100, end 200 and a live boundary of 150,
        // timestamps 150 through 200 are kept.
        return timestamp >= startTimestamp && timestamp <= endTimestamp
                // always consider changes from the past few days even if the analysis was initialized to an older date.
                && timestamp >= lowerTimestampBoundaryForChanges;
    }

    private Optional<String> getBranchName(String fullPath) throws RepositoryException {
        // The branch is derived from the item path, with the default branch name handed to
        // repositoryInfo.
        Optional<String> optionalBranchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
        if (!optionalBranchName.isPresent()) {
            return Optional.empty();
        }
        String branchName = optionalBranchName.get();
        // A branch that neither matches the branch patterns nor is the default branch counts as
        // unmatched.
        if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
            return Optional.empty();
        }
        return Optional.of(branchName);
    }

    private long getLowerTimestampBoundaryForChanges() throws RepositoryException {
        // A boundary of 0 admits every timestamp, which is the case outside live analysis or when
        // no day limit is configured.
        long lowerTimestampBoundary = 0L;
        try {
            if (STATES_TO_IGNORE_OLD_UPLOADS.contains(repositoryInfo.projectAnalysisProgressIndex.getAnalysisState())
                    && repositoryInfo.getIgnoreChangesOlderThanDays().isPresent()) {
                // With a limit of 7 days the boundary is the current time minus 604,800,000 ms.
                lowerTimestampBoundary = System.currentTimeMillis()
                        - DateUtils.daysToMilliseconds(repositoryInfo.getIgnoreChangesOlderThanDays().get());
            }
        } catch (StorageException e) {
            throw new RepositoryException("Could not retrieve projects analysis state", e);
        }
        return lowerTimestampBoundary;
    }

    /**
     * If {@code ignoreExtractionFailures}, returns an empty result on failure. Otherwise, the {@link
     * RepositoryException} is rethrown with additional context information.
     */
    protected static Optional<Pair<String, Long>> determineRevisionAndTimestamp(
            ArtifactoryRepositoryInfo repositoryInfo, String fullPath, ItemData item, String branchName)
            throws RepositoryException {
        try {
            // The lambda supplies the item's creation timestamp as a decimal string for
            // determineRevision to use.
            String revision = repositoryInfo.determineRevision(fullPath,
                    () -> Long.toString(item.getCreationTimestamp()));
            Optional<Long> resolvedTimestamp = repositoryInfo.resolveTimestamp(revision, branchName);
            // An unresolvable timestamp gives an empty result, so the caller treats the path as
            // unmatched.
            return resolvedTimestamp.map(timestamp -> Pair.createPair(revision, timestamp));
        } catch (RepositoryException e) {
            if (repositoryInfo.ignoreExtractionFailures) {
                LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
                return Optional.empty();
            }
            // The helper always throws, so the following return is never reached; the revision is
            // reported as "<unknown>" because determineRevision may be what failed.
            rethrowExceptionWithAddedContextInformation(repositoryInfo, e, fullPath, "<unknown>");
            return Optional.empty();
        }
    }

    /**
     * Rethrows the given {@link RepositoryException} but with some extra information added.
     */
    private static void rethrowExceptionWithAddedContextInformation(ArtifactoryRepositoryInfo repositoryInfo,
            RepositoryException exceptionToRethrow, String fullPath, String revision) throws RepositoryException {
        // Context lines are joined with newlines and name the extraction pattern and
        // interpretation settings used.
        StringJoiner contextMessage = new StringJoiner("\n");
        contextMessage.add("There was an error during timestamp interpretation. Context:");
        contextMessage.add("\t Interpreted path: " + fullPath);
        contextMessage.add("\t Interpreted revision: " + revision);
        contextMessage.add("\t Timestamp extraction pattern: " + repositoryInfo.timestampExtractionPattern);
        contextMessage.add("\t Timestamp interpretation: " + repositoryInfo.timestampInterpretation);
        throw new RepositoryException(contextMessage.toString(), exceptionToRethrow);
    }

    private Pair<ArtifactoryRevision, Set<String>> computeRevisionToImportOnDefaultBranch(
            Pair<ArtifactoryRevision, Set<String>> revisionToImportOnDefaultBranch, ItemData item, String branchName,
            String revision, long timestamp) {
        // A candidate must lie on the default branch, at or before the start timestamp and
        // strictly before the end timestamp.
        if (branchName.equals(getDefaultBranchName()) && timestamp <= startTimestamp && timestamp < endTimestamp) {
            Pair<ArtifactoryRevision, Set<String>> potentialRevisionToImportOnDefaultBranch = new Pair<>(
                    new ArtifactoryRevision(revision, branchName, timestamp),
                    CollectionUtils.asHashSet(item.getFullPath()));
            // The newest qualifying timestamp wins; with start 100 and items at 80, 90 and 90, the
            // 80 candidate is replaced by 90 and the second 90 adds its path to the same set.
            if (revisionToImportOnDefaultBranch == null) {
                return potentialRevisionToImportOnDefaultBranch;
            }
            long oldTimestamp = revisionToImportOnDefaultBranch.getFirst().getTimestamp();
            if (timestamp > oldTimestamp) {
                return potentialRevisionToImportOnDefaultBranch;
            }
            if (timestamp == oldTimestamp) {
                // Equal timestamps merge into the existing candidate's path set in place, while
                // older items leave the candidate unchanged.
                revisionToImportOnDefaultBranch.getSecond().add(item.getFullPath());
            }
        }
        return revisionToImportOnDefaultBranch;
    }

    private static Set<CommitTreeRevision> extractExistingRevisions(ICommitTree commitTree) {
        // Only each node's revision is kept, for membership checks during expansion.
        return commitTree.getAllNodes().stream()
                .map(ICommitTreeNode::getRevision)
                .collect(Collectors.toSet());
    }

    @Override
    public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
            throws RepositoryException {
        try {
            Map<String, byte[]> currentContent;
            boolean downloadFailed = false;
            // revisionMissingInIndex may download and unpack archives as a side effect, and throws
            // a reschedule request if a download fails.
            if (revisionMissingInIndex(revision)) {
                LOGGER.error("Downloading all archives for revision " + revision + " failed! "
                        + "Handling as empty upload.");
                // A revision whose archives are unavailable yields an empty file set, so every
                // parent file shows up as deleted.
                currentContent = Collections.emptyMap();
                downloadFailed = true;
            } else {
                currentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(revision);
            }

            Map<String, byte[]> parentContent;
            // An unavailable parent yields an empty map, so every current file shows up as added.
            if (revisionMissingInIndex(parentRevision)) {
                LOGGER.error("Downloading all archives for parent revision " + parentRevision + " failed! "
                        + "Handling all files as new empty change.");
                parentContent = Collections.emptyMap();
            } else {
                parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(parentRevision);
            }

            return buildChangeSet(revision, currentContent, parentContent, downloadFailed);
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
            Map<String, byte[]> currentContent, Map<String, byte[]> parentContent, boolean downloadFailed)
            throws RepositoryException {
        String revision = commitTreeRevision.getRevision();
        String branchName = commitTreeRevision.getBranchName();
        // The revision must still resolve to a timestamp, since it resolved when the node was
        // created; otherwise checkState throws IllegalStateException.
        Optional<Long> resolvedTimestamp = repositoryInfo.resolveTimestamp(revision, branchName);
        Preconditions.checkState(resolvedTimestamp.isPresent(), "Unable to build change set for revision %s and "
                + "branch name %s because timestamp was previously unresolved.", revision, branchName);
        CommitDescriptor commit = new CommitDescriptor(branchName, resolvedTimestamp.get());
        String message = "Artifactory import of " + revision;
        if (downloadFailed) {
            message += " (could not download archives)";
        }
        RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, commit, "Melnevo", message,
                codePatternSupport, 0);

        Set<String> currentKeys = currentContent.keySet();
        Set<String> parentKeys = parentContent.keySet();

        // Paths only in the current revision are ADD, paths only in the parent are DELETE, and
        // shared paths with differing bytes are EDIT; parent {a, b} and current {b, c} with
        // changed b give c ADD, a DELETE, b EDIT.
        for (String path : CollectionUtils.differenceSet(currentKeys, parentKeys)) {
            repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
        }

        for (String path : CollectionUtils.differenceSet(parentKeys, currentKeys)) {
            repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
        }

        for (String path : CollectionUtils.intersectionSet(parentKeys, currentKeys)) {
            byte[] oldHash = parentContent.get(path);
            byte[] newHash = currentContent.get(path);
            // Arrays.equals compares array contents, not references, so identical bytes produce no
            // change.
            if (!Arrays.equals(oldHash, newHash)) {
                repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
            }
        }

        return repositoryChangeset;
    }

    @Override
    public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
        try {
            // The emptiness applies only to this crawl; the failed archive stays recorded in the
            // index.
            if (revisionMissingInIndex(revision)) {
                LOGGER.error("Downloading all archives for revision " + revision + " failed! Handling "
                        + "as empty archive.");
                // Since we return an empty archive we will not add new changes for files from this zip file.
                return Collections.emptySet();
            }
            return repositoryInfo.archiveIndex.getAllPathsForRevision(revision).keySet();
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Checks that all archives for the given revision have been downloaded and are listed in the archive index.
     *
     * @return true if an archive of the revision could not be downloaded.
     */
    private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
        // The check stops at the first archive that cannot be made available, leaving later
        // archives of the revision untouched.
        List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
        for (String archive : archives) {
            if (!ensureArchiveInIndex(archive, revision)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the given archive has been downloaded and is listed in the archive index.
     *
     * @param archive  is the path to the zip file in artifactory.
     * @param revision must have been added for the archive via updateArchivesForRevision before.
     * @return true if everything was updated fine.
     */
    private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
            throws StorageException, RepositoryException {
        // A previously failed archive is reported unavailable without another download attempt.
        if (repositoryInfo.archiveIndex.isArchiveFailed(archive)) {
            return false;
        }

        // An archive already unpacked is not downloaded again.
        if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
            return true;
        }

        try {
            // An archive without a configured prefix keeps its entry paths unchanged.
            String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
            // Each zip entry is streamed to processAndStoreZipEntry, which stores its bytes under
            // this revision.
            repositoryInfo.createClient().forEachZipEntryInArchive(repositoryInfo.repositoryName, archive,
                    (zis, zipEntry) -> processAndStoreZipEntry(revision, zis, zipEntry, prefix,
                            archive));
            // The archive is marked processed only after every entry has been handled, so an
            // interrupted download is not treated as complete.
            repositoryInfo.archiveIndex.setArchiveProcessed(archive);
            return true;
        } catch (RepositoryException e) {
            LOGGER.error("Downloading of " + archive + " failed: " + e.getMessage()
                    + " Will retry at next invocation in a few minutes.", e);
            // The failure is recorded before the reschedule request, so later isArchiveFailed
            // checks report this archive as unavailable.
            repositoryInfo.archiveIndex.setArchiveFailed(archive);
            throw new RepositoryNeedsRescheduleException(e);
        }
    }

    /**
     * Processes an entry in an archive from artifactory.
     *
     * @param revision     is the current revision for which the archive has been downloaded
     * @param zis          The input stream with the zip.
     * @param zipEntry     The current entry of the zip file.
     * @param prefix       Will be concatenated to the zip path to yield the path to be used in Melnevo
     * @param archiveName  is the name of the zip file in artifactory.
     */
    private void processAndStoreZipEntry(CommitTreeRevision revision, ZipArchiveInputStream zis,
            ArchiveEntry zipEntry, String prefix, String archiveName)
            throws IOException, StorageException {
        String entryPath = zipEntry.getName();
        // Entries excluded by the code patterns are skipped without reading their bytes.
        if (!isIncluded(entryPath)) {
            return;
        }
        // The prefix and entry path are joined and normalized into the path used for storage and
        // change sets.
        String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
        try {
            // The whole entry is read into memory, which is why an OutOfMemoryError is caught
            // below.
            byte[] content = FileSystemUtils.readStreamBinary(zis);

            // Entries too large for LZ4 compression are skipped with a warning instead of being
            // stored.
            if (!LZ4Utils.isCompressibleSize(content.length)) {
                logFileTooBigWarning(archiveName, path);
                return;
            }

            repositoryInfo.archiveIndex.setContent(revision, path, content);
        } catch (OutOfMemoryError e) {
            logFileTooBigWarning(archiveName, path);
        }
    }

    /** Logs that a file from a zip archive is ignored since it is too big. */
    private static void logFileTooBigWarning(String archiveName, String path) {
        LOGGER.warn("File '" + path + "' from zip file '" + archiveName + "' is too big to be handled by Melnevo, "
                + "skipping.");
    }

    @Override
    public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
        try {
            // Contents come straight from the archive index and are not downloaded here, so they
            // exist only for revisions already unpacked by crawl or getChangeSet.
            return repositoryInfo.archiveIndex.getContent(revision, paths);
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public void close() {
        repositoryInfo.close();
    }

    @Override
    public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
            List<CommitTreeRevision> parentRevisions) {
        // Author and message match the fixed values used in buildChangeSet; the parent revisions
        // are not used.
        return new Pair<>("Melnevo", "Artifactory import of " + revision.getRevision());
    }

    /**
     * Revision type to include the necessary metadata in {@link ArtifactoryRepositoryConnection#expandCommitTreeNodes}.
     */
    @VisibleForTesting
    static class ArtifactoryRevision extends CommitTreeRevision {

        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        /** Timestamp of the revision. */
        private final long timestamp;

        /** Constructor. */
        private ArtifactoryRevision(String revision, String branchName, long timestamp) {
            super(revision, branchName);
            // The timestamp is kept so expansion can sort revisions and add them to the tree
            // without resolving them again.
            this.timestamp = timestamp;
        }

        /** Returns the timestamp of the revision. */
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            // The timestamp is appended to the base representation, e.g. "..., 1000", and appears
            // in rollback messages.
            return super.toString() + ", " + timestamp;
        }
    }
}
