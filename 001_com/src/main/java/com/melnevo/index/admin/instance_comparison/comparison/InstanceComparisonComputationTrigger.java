/*
 * Computes a comparison between a finished local snapshot and a snapshot from a remote instance,
 * and writes the results into the inherited status. The steps run in a fixed order: a one-day
 * timeout check, reading the local snapshot from its global index, and fetching the remote
 * snapshot over HTTP. When the remote's snapshot-ID request yields null, the remote snapshot is
 * instead assembled from legacy contributor requests. Then a project-name overview, global results
 * and project results are added. Inputs are paired by contribution key: pairs are compared, and
 * unmatched inputs are stored separately. A snapshot still in progress on either side raises a
 * reschedule request instead of a failure, and any other exception marks the status failed before
 * it propagates.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContribution;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.run.scheduling.RescheduleRequestedException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This trigger takes all comparison inputs, compares them with all comparison
 * inputs from a remote instance, and stores the result in the
 * {@link InstanceComparisonComputationIndex}
 */
public class InstanceComparisonComputationTrigger
        extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

    /**
     * Maps former fully qualified class names to the current classes. It is handed to the XML
     * deserializer for both the remote snapshot and its status, so XML that still names the old
     * packages resolves to these types.
     */
    private static final ImmutableMap<String, Class<?>> ALIASES = ImmutableMap.<String, Class<?>>builder().

                    /* Aliases for the former package names of the snapshot and contribution classes */
                    put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributionBase",
                            GlobalComparisonContributionBase.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributionBase",
                            ProjectComparisonContributionBase.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FilePathsComparisonContribution",
                            FilePathsComparisonContribution.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FindingsComparisonContribution",
                            FindingsComparisonContribution.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.MetricsComparisonContribution",
                            MetricsComparisonContribution.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.RepositoryActivityComparisonContribution",
                            RepositoryActivityComparisonContribution.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreation",
                            InstanceComparisonSnapshotCreation.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationOptions",
                            InstanceComparisonSnapshotCreationOptions.class)
                    .put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.UserGroupComparisonContribution",
                            UserGroupComparisonContribution.class)
                    .build();

    public InstanceComparisonComputationTrigger() {
        super(InstanceComparisonComputationIndex.class);
    }

    @Override
    protected void performAction() throws SolmeRioException {
        // Reschedule requests are rethrown before the generic catch, so a comparison waiting on an
        // unfinished snapshot is not marked failed. Every other exception, including precondition
        // and duplicate-key errors, sets the status to failed and is rethrown. Paths that already
        // call setFailed themselves also reach this catch, so setFailed runs a second time with
        // the same exception.
        try {
            performActionUnsafe();
        } catch (RescheduleRequestedException e) {
            throw e;
        } catch (Exception e) {
            status.setFailed(e);
            throw e;
        }
    }

    private void performActionUnsafe() throws SolmeRioException {
        // Runs first so that repeated reschedules stop once the computation is more than a day
        // old, even while a snapshot stays in progress.
        failOnTimeout();

        InstanceComparisonComputationOptions options = status.getOptions();

        // The local snapshot's inclusion and exclusion patterns and end timestamp are reused for
        // the remote fetch. Only the legacy path uses them, to filter the remote projects in the
        // same way.
        InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());
        InstanceComparisonSnapshotCreationOptions snapshotOptions = localSnapshot.getOptions();

        InstanceComparisonSnapshotCreation remoteSnapshot;
        try {
            remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(), options.getRemoteInstanceCredentials(),
                    snapshotOptions.getProjectInclusionPattern(), snapshotOptions.getProjectExclusionPattern(),
                    snapshotOptions.getEndTimestamp());
        } catch (ServiceCallException e) {
            // Only service call failures are wrapped with the snapshot ID; SolmeRio exceptions,
            // including reschedule requests, pass through unchanged.
            throw new SolmeRioException("Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId(), e);
        } catch (SolmeRioException e) {
            throw e;
        }

        status.setRemoteInstanceName(remoteSnapshot.getInstanceName());

        // The project-name overview is added before the per-key global and project results.
        // setCompleted is reached only if all three steps finish without throwing.
        addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(),
                remoteSnapshot.getProjectComparisonInputs());
        processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());
        processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

        status.setCompleted();
    }

    private void addProcessedProjectsOverview(List<ProjectComparisonContributionBase> localComparisonInputs,
                                              List<ProjectComparisonContributionBase> remoteComparisonInputs) {
        // Each side's projects become one newline-separated, de-duplicated, sorted string, so the
        // line diff compares name lists regardless of input order. For example, local inputs for
        // b, a, a and remote inputs for a, c give the lines a, b and a, c, and only the second
        // line differs.
        String localProjectNames = localComparisonInputs.stream()
                .map(ProjectComparisonContributionBase::getProject)
                .distinct()
                .sorted()
                .collect(Collectors.joining("\n"));
        String remoteProjectNames = remoteComparisonInputs.stream()
                .map(ProjectComparisonContributionBase::getProject)
                .distinct()
                .sorted()
                .collect(Collectors.joining("\n"));

        // The four-argument InstanceComparisonDiffEntry constructor turns the differ's change
        // regions into bracketed text in both values.
        InstanceComparisonDiffEntry projectNameDiff = new InstanceComparisonDiffEntry("Project Names",
                localProjectNames, remoteProjectNames,
                new LineBasedDiffer(false).performDiff(localProjectNames, remoteProjectNames));
        // The two empty lists leave this result holding only the project-name diff entry.
        status.addGlobalResult(new GlobalComparisonResult("All Processed Projects", Collections.emptyList(),
                Collections.emptyList(), Arrays.asList(projectNameDiff)));
    }

    private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId) throws SolmeRioException {
        InstanceComparisonSnapshotCreationIndex statusIndex = indexLayer
                .openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
        InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);
        // A missing or failed local snapshot is a permanent error and marks the status failed. An
        // in-progress one requests a reschedule, and any other status is accepted.
        if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
            SolmeRioException exception = new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
            status.setFailed(exception);
            throw exception;
        } else if (localSnapshot.getStatus() == EInstanceComparisonStatus.IN_PROGRESS) {
            throw new RescheduleRequestedException();
        } else {
            return localSnapshot;
        }
    }

    private void failOnTimeout() throws SolmeRioException {
        // getCreatedOn is divided by 1000 and read as epoch seconds in UTC. For example, 90000500
        // gives 90000 s, so the deadline is 176400 s, and any check after that fails the
        // computation.
        LocalDateTime createdOn = LocalDateTime.ofEpochSecond(status.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
        if (LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1))) {
            SolmeRioException exception = new SolmeRioException(
                    "The comparison with ID " + status.getId() + " took to long to process.");
            status.setFailed(exception);
            throw exception;

        }
    }

    /** Retrieves remote snapshot from the specified Melnevo instance. */
    private static InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
                                                                          InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
                                                                          String projectExclusionPattern, long endTimestamp) throws ServiceCallException, SolmeRioException {
        // Legacy remotes are detected on each call and skip snapshot IDs entirely; their snapshot
        // is built here from legacy contributor requests.
        if (isLegacyInstance(remoteInstanceCredentials)) {
            return fetchLegacyRemoteSnapshot(remoteInstanceCredentials, projectInclusionPattern, projectExclusionPattern,
                    endTimestamp);
        }
        // Without a configured ID, the remote must hold exactly one snapshot; see
        // determineSnapshotId.
        if (StringUtils.isEmpty(remoteSnapshotId)) {
            remoteSnapshotId = determineSnapshotId(remoteInstanceCredentials.toServerDetails());
        }
        // The status is fetched before the snapshot body, so an unfinished remote snapshot causes
        // a reschedule before any body request is made.
        EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(remoteInstanceCredentials,
                remoteSnapshotId);
        // FAILURE is final and aborts the computation, while IN_PROGRESS asks for a later retry.
        // Any other status falls through to the download.
        if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
            throw new SolmeRioException(
                    "Remote instance failed to provide snapshot (debug failure reason in remote worker log): "
                            + remoteSnapshotId);
        } else if (remoteSnapshotStatus == EInstanceComparisonStatus.IN_PROGRESS) {
            throw new RescheduleRequestedException();
        }
        String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
        checkPreconditions(remoteUrl, remoteSnapshotId);
        ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
        // Deserializes the XML body from the global snapshot endpoint for this ID, using the same
        // aliases as the status request.
        return HttpRequest.with(serverDetails,
                HttpRequest.get(IDeserializationFormat.fromXml(InstanceComparisonSnapshotCreation.class, ALIASES),
                        ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId,
                                serverDetails)));
    }

    /**
     * Treats the remote as legacy only when the ID-list request deserializes to null. Any
     * exception, such as a connection error, counts as non-legacy, which leaves the later status
     * request to raise the error.
     */
    public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) {
        try {
            ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
            return HttpRequest.with(serverDetails,
                    HttpRequest.get(IDeserializationFormat.fromXml(List.class),
                            ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails))) == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a snapshot on the spot for a legacy remote. Every registered global contributor, and,
     * for each filtered remote project, every registered project contributor issues a legacy
     * request against the remote. Their inputs are collected into a snapshot that is then marked
     * completed.
     */
    private static InstanceComparisonSnapshotCreation fetchLegacyRemoteSnapshot(
            InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
            String projectExclusionPattern, long endTimestamp) throws SolmeRioException {
        try {
            InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation("legacy", null,
                    remoteInstanceCredentials.getMelnevoUrl());
            for (GlobalComparisonContributorFactory globalComparisonContributor : InstanceComparisonSnapshotCreationTrigger.GLOBAL_COMPARISON_CONTRIBUTORS) {
                // Each contributor is created with null as its first argument and with the local
                // snapshot's end timestamp.
                GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(null, endTimestamp);
                snapshot.addGlobalComparisonContribution(
                        comparisonContributor.createComparisonInputLegacy(remoteInstanceCredentials.toServerDetails()));
            }
            ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
            // Lists the remote's projects or aliases through the legacy global endpoint.
            String[] projectsOrAliases = HttpRequest.with(serverDetails, HttpRequest.get(
                    IDeserializationFormat.fromXml(String[].class),
                    ServiceClientUris.Legacy.getGlobal("projects", serverDetails)));
            // Reuses the snapshot options' filtering, so the legacy remote is limited by the same
            // inclusion and exclusion patterns as the local snapshot. The options object is built
            // only for this filtering.
            List<String> filteredProjectsOrAliases = new InstanceComparisonSnapshotCreationOptions(null,
                    Arrays.asList(projectsOrAliases), projectInclusionPattern, projectExclusionPattern, endTimestamp)
                    .getFilteredProjectsOrAliases();
            for (String projectOrAlias : filteredProjectsOrAliases) {
                for (ProjectComparisonContributorFactory projectComparisonContributor : InstanceComparisonSnapshotCreationTrigger.PROJECT_COMPARISON_CONTRIBUTORS) {
                    // The listed name is passed to the factory twice, once for each of its two
                    // name parameters.
                    ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor
                            .create(null, projectOrAlias, projectOrAlias, endTimestamp);
                    snapshot.addProjectComparisonContribution(
                            comparisonContributor.createComparisonInputLegacy(remoteInstanceCredentials.toServerDetails()));
                }
            }
            snapshot.setCompleted();
            return snapshot;
        } catch (ServiceCallException e) {
            // Service failures anywhere in the legacy assembly surface as SolmeRioException. The
            // caller therefore takes its SolmeRioException branch, and the snapshot ID is not
            // added to the message.
            throw new SolmeRioException(e);
        }
    }

    /**
     * Pairs local and remote global inputs by contribution key. For each key present on both
     * sides, in sorted order, the local input computes the result against the remote one. Example:
     * local keys A, B and remote keys B, C give one result for B, with A kept as local-only and C
     * as remote-only.
     */
    private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
                                     List<GlobalComparisonContributionBase> remoteComparisonInputs) {
        Map<String, GlobalComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
                localComparisonInputs);
        Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
                remoteComparisonInputs);

        Set<String> localKeys = localComparisonInputMap.keySet();
        Set<String> remoteKeys = remoteComparisonInputMap.keySet();

        // Compute results for inputs found on both instances
        HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
        CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> status.addGlobalResult(localComparisonInputMap.get(key)
                .computeComparisonResult(remoteComparisonInputMap.get(key))));

        // Save inputs found on only one instance for later display
        HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
        HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
        // Inputs present on only one side are stored, sorted by key, instead of being compared.
        status.addUnprocessedGlobalInputs(
                CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
                CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
    }

    /**
     * Uses the same pairing as processGlobalInputs for project inputs; results and unmatched
     * inputs go to the project lists of the status.
     */
    private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
                                      List<ProjectComparisonContributionBase> remoteComparisonInputs) {
        Map<String, ProjectComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
                localComparisonInputs);
        Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
                remoteComparisonInputs);

        Set<String> localKeys = localComparisonInputMap.keySet();
        Set<String> remoteKeys = remoteComparisonInputMap.keySet();

        // Compute results for inputs found on both instances
        HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
        CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> status.addProjectResult(localComparisonInputMap.get(key)
                .computeComparisonResult(remoteComparisonInputMap.get(key))));

        // Save inputs found on only one instance for later display
        HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
        HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
        status.addUnprocessedProjectInputs(
                CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
                CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
    }

    /**
     * Keys each input by makeContributionKey. Collectors.toMap rejects a duplicate key within one
     * list with IllegalStateException, which performAction turns into a failed status.
     */
    private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
            List<CONTRIBUTION_TYPE> comparisonInputs) {
        return comparisonInputs.stream()
                .collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey,
                        Function.identity()));
    }

    /**
     * Arguments are validated before the request, so a missing URL or ID fails without contacting
     * the remote.
     */
    private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(
            InstanceCredentials remoteInstanceCredentialsParam, String remoteSnapshotId) throws ServiceCallException {
        String remoteUrl = remoteInstanceCredentialsParam.getMelnevoUrl();
        checkPreconditions(remoteUrl, remoteSnapshotId);
        ServerDetails serverDetails = remoteInstanceCredentialsParam.toServerDetails();
        return HttpRequest.with(serverDetails, HttpRequest.get(
                IDeserializationFormat.fromXml(EInstanceComparisonStatus.class, ALIASES),
                ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId + "/status",
                        serverDetails)));
    }

    /**
     * Throws IllegalArgumentException for an empty URL or ID, or for a URL not starting with http;
     * this prefix also admits https.
     */
    private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
        Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
        Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given");
        Preconditions.checkArgument(remoteUrl.startsWith("http"), "Remote Melnevo URL %s doesn't have a valid protocol",
                remoteUrl);
    }

    /**
     * Asks the remote for all snapshot IDs. Exactly one must exist, and zero or several abort with
     * a SolmeRioException.
     */
    private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
            throws ServiceCallException, SolmeRioException {
        @SuppressWarnings("unchecked")
        List<String> snapshotIds = HttpRequest.with(remoteInstanceServerDetails,
                HttpRequest.get(IDeserializationFormat.fromXml(List.class),
                        ServiceClientUris.getGlobal("instance-comparison/snapshots/ids",
                                remoteInstanceServerDetails)));
        if (snapshotIds.isEmpty()) {
            throw new SolmeRioException("No snapshots found on remote instance.");
        } else if (snapshotIds.size() > 1) {
            throw new SolmeRioException("More than one snapshot found on remote instance.");
        }

        return Iterables.getOnlyElement(snapshotIds);
    }

    /**
     * The one-day check in failOnTimeout, not this one-second value, limits how long reschedules
     * for an in-progress snapshot can continue.
     */
    public int getRescheduleDelaySeconds() {
        return 1;
    }
}
