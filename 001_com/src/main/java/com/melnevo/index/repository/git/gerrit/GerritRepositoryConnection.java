package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/** The repository connection for Gerrit repositories. */
public class GerritRepositoryConnection extends GitRepositoryConnection {

    /** The Logger for this class. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The key for the last gerrit update. */
    private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";

    /**
     * Git config section under which the last Gerrit scan time is stored in the local repository
     * config, together with LAST_GERRIT_UPDATE_KEY_NAME.
     */
    private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

    /** Pattern to parse the change ID out of a commit message. */
    private static final Pattern CHANGE_ID_PATTERN = Pattern.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

    /**
     * The number of ref batches in which indexing will happen. It will also affect when the index is
     * pushed to the server. E.g. 3 means 4 times including synchronization.
     */
    private final int numberOfRefBatches;

    /** Mapping from commit hashes to the change info containing additional information. */
    private final Map<String, GerritCommitInformation> idToNodeInfo = new HashMap<>();

    /** Mapping of branch name to all review commits for that branch in order of patch sets. */
    private final Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes = new HashMap<>();

    /**
     * The URL to the Gerrit instance this connection belongs to, not including the project name.
     */
    private final URI gerritUrl;

    /** The user name for REST API authentication. */
    private final String userName;
    /** The password for REST API authentication. */
    private final String password;

    /**
     * How the REST client authenticates against the Gerrit API; passed unchanged to every
     * GerritRestClient this connection creates.
     */
    private final ERestClientAuthenticationMode authenticationMode;

    /** The Gerrit session cookies sent with every REST API request. */
    private final List<String> cookies;

    /** The name of the Gerrit project. */
    private final String gerritProjectName;

    /** Create a mapping of commit hashes to the commit nodes. Set after indexing. */
    private Map<String, CommitGraphNode> nodesByName = null;

    /**
     * The end timestamp for this index that will get written to the cache if indexing successful.
     */
    private Long potentialLastUpdateTimestamp = null;

    /** The earliest revision from which index the results for changes created after it. */
    private Long earliestRevisionTimestamp = null;

    /**
     * Creates a {@link GerritRepositoryConnection}.
     */
    public GerritRepositoryConnection(String connectionIdentifier, String defaultBranchName,
            IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
            String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
            IncludeExcludeRegexSupport branchPatternSupport, URI gerritUrl, String userName, String password,
            String workingDirectory, String projectId, String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex,
            boolean includeSubModules, int subModuleRecursionDepth, int numberOfRefBatches,
            Optional<GitPrivateKeyOption> privateKeyOption, ERestClientAuthenticationMode authenticationMode,
            List<String> cookies, String earliestRevision)
            throws RepositoryException, URISyntaxException {
        super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
                endDateOrRevision, branchingEnabled, branchPatternSupport,
                new URI(StringUtils.ensureEndsWith(gerritUrl.toString(), "/") + gerritProjectName), userName, password,
                workingDirectory,
                projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth, privateKeyOption);
        this.numberOfRefBatches = numberOfRefBatches;
        this.gerritUrl = gerritUrl;
        this.userName = userName;
        this.password = password;
        this.authenticationMode = authenticationMode;
        this.cookies = cookies;
        this.gerritProjectName = gerritProjectName;

        // startTimestamp is set by the superclass constructor, so this must run after super(). A
        // null or empty earliestRevision leaves earliestRevisionTimestamp null, which disables the
        // creation-date filter and the open-changes-only first scan.
        if (!StringUtils.isEmpty(earliestRevision)) {
            earliestRevisionTimestamp = getTimestampForDateOrRevision(earliestRevision, startTimestamp);
        }
    }

    /** Calculates the information for a batch of refspecs based on Gerrit's API. */
    @Override
    protected Set<RefSpec> getRefSpecs() throws RepositoryException {
        Instant startOfGetRefSpecs = Instant.now();
        GerritRestClient restClient = createGerritRestClient();
        // Falls back to startTimestamp when no scan has been persisted yet, so the first run scans
        // from the configured start.
        long scanStartTimestamp = getLastGerritUpdateTimestamp(startTimestamp);
        // The scan window never reaches past the configured end or into the future.
        long scanEndTimestamp = Math.min(System.currentTimeMillis(), endTimestamp);

        Set<RefSpec> refSpecsToPull;
        try {
            // A project name such as "a/proj" is used with the prefix for the Git URL but without
            // it for REST queries.
            String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");

            List<ChangeInfo> changesToPull;
            // On the first scan, nothing is persisted yet and the start equals startTimestamp.
            // With a minimum creation date set, this scan pulls only open changes rather than
            // everything since the start.
            if (earliestRevisionTimestamp != null && startTimestamp == scanStartTimestamp) {
                LOGGER.info(() -> "Fetching all open changes for Gerrit project: " + gerritProjectName);
                changesToPull = restClient.getOpenChanges(apiReadyProjectName);
            } else {
                LOGGER.info("Fetching changes between {} ({}) and {} ({}) for Gerrit project: {}",
                        new Supplier<?>[] { () -> DateUtils.getUiFormattedDateString(scanStartTimestamp),
                                () -> scanStartTimestamp,
                                () -> DateUtils.getUiFormattedDateString(scanEndTimestamp),
                                () -> scanEndTimestamp,
                                () -> gerritProjectName });
                changesToPull = restClient.getChangesBetween(apiReadyProjectName, scanStartTimestamp, scanEndTimestamp);
            }

            // The filter receives the scan start, so only changes whose current patch set is newer
            // than the last scan are turned into ref specs.
            refSpecsToPull = calculateRefSpecs(filterIrrelevantChanges(changesToPull, scanStartTimestamp));
        } catch (IOException | ServiceCallException e) {
            throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, e);
        }
        LOGGER.info(() -> "Searching for refs to fetch from Gerrit took: "
                + ChronoUnit.MILLIS.between(startOfGetRefSpecs, Instant.now()) + " ms");

        // This value is only recorded here. It is written to the Git config in
        // onSynchronizeSuccessful, so a failed synchronization scans the same window again next
        // time.
        potentialLastUpdateTimestamp = scanEndTimestamp;
        return refSpecsToPull;
    }

    /**
     * Keeps changes created after earliestRevisionTimestamp, when that is set, whose current
     * revision was created after scanStartTimestamp. Changes without a current revision are always
     * dropped. Both comparisons are strict, so a change exactly at a boundary is excluded.
     */
    private List<ChangeInfo> filterIrrelevantChanges(List<ChangeInfo> changesToPull, long scanStartTimestamp) {
        Stream<ChangeInfo> changesToFilter = changesToPull.stream();
        if (earliestRevisionTimestamp != null) {
            Instant earilestRevisionInstant = Instant.ofEpochMilli(earliestRevisionTimestamp);
            changesToFilter = changesToFilter
                    .filter(change -> change.getCreationInstant().isAfter(earilestRevisionInstant));
        }

        Instant lastScanInstant = Instant.ofEpochMilli(scanStartTimestamp);
        changesToFilter = changesToFilter.filter(change -> {
            Optional<RevisionInfo> revisionInfo = change.getCurrentRevisionInfo();
            if (!revisionInfo.isPresent()) {
                return false;
            }

            return revisionInfo.get().getCreationInstant().isAfter(lastScanInstant);
        });

        return changesToFilter.collect(Collectors.toList());
    }

    /**
     * Persists the scan end only after the base synchronization succeeded. It assumes getRefSpecs
     * ran first; otherwise potentialLastUpdateTimestamp is still null.
     */
    @Override
    protected void onSynchronizeSuccessful() throws RepositoryException {
        super.onSynchronizeSuccessful();
        try {
            LOGGER.info("Persisting last update for Gerrit changes: {} ({})",
                    new Supplier<?>[] { () -> DateUtils.getUiFormattedDateString(potentialLastUpdateTimestamp),
                            () -> potentialLastUpdateTimestamp });

            // The timestamp lives in the local clone's own Git config, so deleting the working
            // directory resets scanning to startTimestamp.
            StoredConfig config = repository.getRepository().getConfig();
            config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_UPDATE_KEY_NAME,
                    potentialLastUpdateTimestamp);
            config.save();
        } catch (IOException e) {
            throw new RepositoryException("Problem persisting config.", e);
        }
    }

    /**
     * Calculates and creates ref specs for pull requests. The list of ChangeInfos passed in must
     * contain only the changes that will be fetched.
     */
    private Set<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
        LOGGER.debug(() -> "Computing ref specs based on  " + changesToPull.size() + " change infos from Gerrit: "
                + changesToPull);

        Set<RefSpec> refSpecsToPull = new HashSet<>();
        for (ChangeInfo changeInfo : changesToPull) {
            // Gerrit stores change refs under a bucket of the change number's last two digits.
            // Change 1234 gives "refs/changes/34/1234/", and change 5 is zero-padded to "05".
            String bucketNumber = String.format("%02d", changeInfo.number);
            bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);
            String refBaseString = "refs/changes/" + bucketNumber + "/" + changeInfo.number + "/";

            Optional<RevisionInfo> revisionInfo = changeInfo.getCurrentRevisionInfo();
            if (!revisionInfo.isPresent()) {
                continue;
            }

            // Walks from the newest patch set down to 1 and stops at the first ref already
            // fetched, assuming all older ones are present too. Patch set 4 with 2 present pulls
            // only 4 and 3.
            for (int patchSetNumber = revisionInfo.get().number; patchSetNumber > 0; patchSetNumber--) {
                String patchSetRef = refBaseString + patchSetNumber;
                if (repository.getRepository().exactRef(patchSetRef) != null) {
                    // already present -> previous ones will be, too
                    break;
                }
                // A leading "+" forces the update, since a patch-set ref may be rewritten. Each
                // ref maps to the same local name.
                refSpecsToPull.add(new RefSpec("+" + patchSetRef + ':' + patchSetRef));
            }
        }
        return refSpecsToPull;

    }

    @Override
    protected int getNumberOfRefBatches() {
        return numberOfRefBatches;
    }

    /**
     * Adjusting the given nodes:
     * <ul>
     * <li>Create a branch "virtual branches" for pull request nodes.</li>
     * <li>Remove secondary parents for pull request nodes that are no longer in linear order and
     * restructure merge commits.</li>
     * <li>Replace the branch name for the pull requests to point at their virtual branch and not
     * the feature branch.</li>
     * <li>Create virtual merges for the change nodes.</li>
     * </ul>
     */
    @Override
    protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
        // Order matters: nodes must be mapped before removal, labels set before linearization, and
        // Gerrit nodes created before virtual merges attach to them.
        this.nodesByName = nodesByName;

        fillIdToNodeInfoMap();
        removeInconsistentNodesFromGraph();
        buildAndLabelReviewBranches();
        linearizeReviewBranches();
        createVirtualMergeCommits();
    }

    private void fillIdToNodeInfoMap() throws RepositoryException {
        // Cleared on each run, so changes that are no longer referenced do not leak into the
        // graph. For duplicate hashes, the first branch parsed wins.
        idToNodeInfo.clear();
        for (GerritCommitInformation gerritCommitInformation : GerritUtils
                .parseChangeReferences(repository.getChangeRefs())) {
            String commitHash = gerritCommitInformation.getCommitHash();

            // Check if there is already an entry for the given commitHash
            if (idToNodeInfo.containsKey(commitHash)) {
                LOGGER.warn("Found multiple review branches for " + commitHash + ". New: "
                        + gerritCommitInformation.getBranchName() + ", Existing: "
                        + idToNodeInfo.get(commitHash).getBranchName() + ". Skipping new one.");
            } else {
                idToNodeInfo.put(commitHash, gerritCommitInformation);
            }
        }
    }

    /**
     * Return the virtual branches, we use the branch names as they not only determine the branch
     * but besides the name also the number of the pull request. So in case a pull request is
     * reopened, it will count as a new branch.
     */
    public List<String> getVirtualBranches() throws RepositoryException {
        return CollectionUtils.map(GerritUtils.parseChangeReferences(repository.getChangeRefs()),
                GerritCommitInformation::getBranchName);
    }

    /**
     * Removes Gerrit commits that are not part of any known branch from the set of nodes, together
     * with all knowledge of them in the surrounding nodes.
     */
    private void removeInconsistentNodesFromGraph() {
        // If the commit is not in the list, this means that it is not linear but has secondary
        // parents on our feature branch.
        Set<CommitGraphNode> nodesToRemove = new HashSet<>();
        for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
            CommitGraphNode node = entry.getValue();
            String branchName = node.getBranchName();

            // A node's review branch from the change refs takes precedence over its own label when
            // deciding whether it is unplaced.
            if (idToNodeInfo.containsKey(node.getName())) {
                branchName = idToNodeInfo.get(node.getName()).getBranchName();
            }

            // We are only interested in anonymous nodes that are a Gerrit commit. If they have no
            // branch name set or one of an anonymous ref, they were not part of any known branch
            // structure. They now need to be inspected for special cases.
            if (!StringUtils.isEmpty(branchName) && !GitUtils.isAnonymousBranchName(branchName)
                    || !isGerritCommit(node)) {
                continue;
            }

            // Nodes are only collected here and removed after the loop, because removing them
            // inside the loop would change the map being iterated.
            removeNodeFromAndAdjustParentsAndSuccessors(node);
            nodesToRemove.add(node);
        }

        for (CommitGraphNode gitCommitGraphNode : nodesToRemove) {
            nodesByName.remove(gitCommitGraphNode.getName());
        }
    }

    /**
     * Removes the node from the list of its parents and successors. Each successor will get the
     * parent of the node as new parent. Each parent will get the successor of the node as new
     * successor.
     */
    private static void removeNodeFromAndAdjustParentsAndSuccessors(CommitGraphNode node) {
        List<CommitGraphNode> successors = node.getSuccessors();
        for (CommitGraphNode successor : successors) {
            // Splices the node out: each successor gets all of the node's parents in its place,
            // keeping ancestry connected.
            successor.replaceParent(node, node.getParents());
        }

        for (CommitGraphNode parent : node.getParents()) {
            parent.replaceSuccessor(node, node.getSuccessors());
        }
    }

    /**
     * Build the virtual branches for the pull requests. We only care about nodes that are:
     * <ul>
     * <li>part of an open change.</li>
     * <li>labeled with a Gerrit review branch.</li>
     * </ul>
     */
    private void buildAndLabelReviewBranches() {
        branchNameToCommitGraphNodes.clear();

        for (CommitGraphNode node : nodesByName.values()) {
            String commitHash = extractCommitHash(node);

            if (!idToNodeInfo.containsKey(commitHash)) {
                // Not part of any open change at the moment
                continue;
            }

            // Label the node with the review branch to build virtual review branches later
            String reviewBranchName = idToNodeInfo.get(commitHash).getBranchName();
            // An existing label (e.g. a real branch) is kept, so only unlabeled commits join a
            // review branch.
            if (!node.hasBranchNameSet()) {
                node.setBranchName(reviewBranchName);
            }

            if (!GerritUtils.isGerritBranch(node.getBranchName())) {
                continue;
            }

            // Keyed by the review branch from the change refs, not the node's own label. The list
            // order is arbitrary until linearizeReviewBranch sorts it.
            branchNameToCommitGraphNodes.computeIfAbsent(reviewBranchName, x -> new ArrayList<>()).add(node);
        }
    }

    /**
     * Linearize the Gerrit review branches, assuming that each review commit is the successor of the
     * previous one.
     */
    private void linearizeReviewBranches() {
        branchNameToCommitGraphNodes.values().forEach(this::linearizeReviewBranch);
    }

    /**
     * All commits in this list are part of the same review branch. Compute the successor /
     * predecessor relations.
     */
    private void linearizeReviewBranch(List<CommitGraphNode> nodesToLinearize) {
        // Every node here has an idToNodeInfo entry, as ensured by buildAndLabelReviewBranches.
        // Sorting by patch set makes each patch set the first parent of the next.
        nodesToLinearize.sort(Comparator.comparingInt(node -> idToNodeInfo.get(node.getName()).getPatchSetNumber()));

        Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();
        for (CommitGraphNode gitCommitGraphNode : nodesToLinearize) {
            GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode
                    .replaceWithGerritNode(gitCommitGraphNode);
            // The node is replaced in the graph by a Gerrit node, so later lookups must go through
            // nodesByName, not the list elements.
            nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);

            // Add last node as first parent
            lastEncounteredNode.ifPresent(gerritCommitGraphNode::addAsFirstParent);
            lastEncounteredNode = Optional.of(gerritCommitGraphNode);
        }

        removeSharedParentsOnReviewBranch(
                CollectionUtils.map(nodesToLinearize, node -> nodesByName.get(extractCommitHash(node))));
    }

    /**
     * An intersection of parents of further patch sets with the first patch set could be created
     * globally. However, having this locally on the review branch produces clearer results (e.g. in
     * the graph visualization). It also has the benefit, that intersections which can be partially
     * resolved in the commit graph are already resolved in the code analysis stage.
     */
    private static void removeSharedParentsOnReviewBranch(List<CommitGraphNode> orderedNodesToLinearize) {
        // Iterates from the newest pair down to the oldest. Parents shared with the previous patch
        // set are dropped from the newer one, since they are reachable through it.
        for (int i = orderedNodesToLinearize.size() - 1; i > 0; i--) {
            CommitGraphNode currentNode = orderedNodesToLinearize.get(i);
            CommitGraphNode parentNode = orderedNodesToLinearize.get(i - 1);

            CollectionUtils.intersectionSet(currentNode.getParents(), parentNode.getParents())
                    .forEach(currentNode::removeParent);
        }
    }

    /**
     * Creates virtual merges for the projected temporary merge commit Gerrit creates for changes
     * against the target branch.
     */
    private void createVirtualMergeCommits() {
        for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
            CommitGraphNode node = entry.getValue();
            // The key in nodesByName is the commit hash, the same as the node's name.
            if (!shouldCreateVirtualMerge(node, node.getBranchName())) {
                continue;
            }

            GerritCommitInformation gerritCommitInformation = idToNodeInfo.get(entry.getKey());
            if (gerritCommitInformation == null) {
                // Not part of any open change at the moment
                continue;
            }

            String branchName = gerritCommitInformation.getBranchName();
            List<CommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes.get(branchName);
            if (CollectionUtils.isNullOrEmpty(reviewBranchNodes)) {
                continue;
            }

            createVirtualMergeCommitOnNode(node, reviewBranchNodes);
        }
    }

    /** Returns whether a virtual merge commit should be created for the given node. */
    private static boolean shouldCreateVirtualMerge(CommitGraphNode node, String branchName) {
        /*
         * Only Gerrit commits with a single parent that are labeled with a branch other than a
         * review branch are candidates.
         */
        return !StringUtils.isEmpty(branchName) && isGerritCommit(node) && node.getParents().size() == 1
                && !GerritUtils.isGerritBranch(branchName);
    }

    /**
     * Create the merge commit that gets created by Gerrit in order to test a change against a newer
     * branch. The parents are the PR branch tip and the parent that was against. We have the
     * mapping Hash -> commit from when we created the review branch and therefore already
     * linearized it. So the parent is the commit with the number one less that we have an entry for
     * from earlier.
     */
    private void createVirtualMergeCommitOnNode(CommitGraphNode node, List<CommitGraphNode> reviewBranchNodes) {
        // Replaces the node first, so the new edges attach to the Gerrit node stored in
        // nodesByName.
        GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.replaceWithGerritNode(node);
        nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);

        // oldIndex == index of patch set -> index in list - 1 == previous patch set
        // We have (index of patch set patentially + 1) -> substract 2 for length of list
        int previousNodeIndex = idToNodeInfo.get(node.getName()).getPatchSetNumber() - 2;
        // Patch set 1 gives -1, so there is no earlier patch set to merge from.
        if (previousNodeIndex < 0) {
            LOGGER.warn("Did not find a potential parent for " + node.getName());
            return;
        }

        // The given branch might be less long as the current branch state currently
        // references an older commit date of the target branch. In that case we map to the latest
        // commit on the review branch.
        if (previousNodeIndex >= reviewBranchNodes.size()) {
            previousNodeIndex = reviewBranchNodes.size() - 1;
        }

        // Safe to cast because linearizeReviewBranch already replaced every review-branch node
        // with a GerritCommitGraphNode.
        GerritCommitGraphNode latestGerritReviewCommit = ((GerritCommitGraphNode) nodesByName
                .get(extractCommitHash(reviewBranchNodes.get(previousNodeIndex))));
        latestGerritReviewCommit.addSuccessor(gerritCommitGraphNode);
        gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
    }

    /**
     * Whether this is a commit by Gerrit. We can identify Gerrit commits as their message contains a
     * Change-Id.
     */
    private static boolean isGerritCommit(CommitGraphNode node) {
        // We need to parse the commit message to know about the type of this node
        return extractChangeId(node.getCommitMessage()).isPresent();
    }

    private static String extractCommitHash(CommitGraphNode gitCommitGraphNode) {
        return gitCommitGraphNode.getName();
    }

    /** Returns the change id found in the given commit message, if exists. */
    public static Optional<String> extractChangeId(String commitMessage) {
        // Returns only the first Change-Id line. The id must start with a word character followed
        // by hex digits, e.g. "I0123abcd".
        Matcher matcher = CHANGE_ID_PATTERN.matcher(commitMessage);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        } else {
            return Optional.empty();
        }
    }

    /** Create an REST API client for the Gerrit. */
    private GerritRestClient createGerritRestClient() {
        // Uses a fixed timeout of 360; the connector's readTimeoutSeconds is not passed on here.
        return new GerritRestClient(gerritUrl.toString(), userName, password, cookies, 360,
                authenticationMode);
    }

    /** Returns the last update timestamp for the Gerrit-specific information. */
    private long getLastGerritUpdateTimestamp(long startTimestamp) {
        // Reads from the "melnevo" section with no subsection, matching the write in
        // onSynchronizeSuccessful.
        return repository.getRepository().getConfig().getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME,
                startTimestamp);
    }
}
