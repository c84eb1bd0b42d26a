package com.melnevo.index.task;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Utils for {@link Task}s. */
public class TaskUtils {

    /** Diff the given tasks and write a comment containing these changes to the updated task. */
    public static void documentChanges(TaskDiff taskDiff, ISolmeRioServiceInfo serviceInfo) throws StorageException {
        // The diff is compared field by field in a fixed order, so the comment text always lists
        // assignee, status, resolution, subject, description, findings and then tags.
        Task previousTask = taskDiff.getPreviousTask();
        Task updatedTask = taskDiff.getUpdatedTask();
        List<String> changes = new ArrayList<>();
        checkChange(previousTask.getAssignee(), updatedTask.getAssignee(), "Assignee", changes);
        checkChange(previousTask.getStatus().getReadableName(), updatedTask.getStatus().getReadableName(), "Status",
                changes);
        checkChange(previousTask.getResolution().getReadableName(), updatedTask.getResolution().getReadableName(),
                "Resolution", changes);
        checkChange(previousTask.getSubject(), updatedTask.getSubject(), "Subject", changes);
        // Only the fact that the description changed is recorded, not its old and new text.
        checkChange(previousTask.getDescription(), updatedTask.getDescription(), "Description", changes, false);
        addFindingChanges(changes, taskDiff, serviceInfo);
        addStringCollectionChanges(changes, previousTask.getTags(), updatedTask.getTags(), "tag");
        // The task is changed only if at least one difference was found; an unchanged diff leaves
        // it untouched and sends no notification.
        updateTask(updatedTask, changes, serviceInfo);
    }

    /** Calculate the set difference between the old and new items and add these changes to changes. */
    private static void addStringCollectionChanges(List<String> changes, Collection<String> existingItems,
            Collection<String> items, String itemName) {

        // Items in the new collection but not the old become "Added" lines; the reverse
        // subtraction yields the "Removed" lines.
        @SuppressWarnings("null")
        Set<String> addedItems = CollectionUtils.subtract(items, existingItems);
        addStringCollectionChanges(changes, addedItems, true, itemName);

        @SuppressWarnings("null")
        Set<String> removedItems = CollectionUtils.subtract(existingItems, items);
        addStringCollectionChanges(changes, removedItems, false, itemName);
    }

    /**
     * Adds a change entry for each element of items.
     * 
     * @param added
     *            if true adds the items as added items, otherwise as removed items.
     */
    private static void addStringCollectionChanges(List<String> changes, Set<String> items, boolean added,
            String itemName) {
        // An empty set adds nothing; the order of lines follows the set's iteration order.
        for (String item : items) {
            StringBuilder line = new StringBuilder();
            if (added) {
                line.append("Added ");
            } else {
                line.append("Removed ");
            }
            // For example, itemName "tag" and item "ui" give the line "Added tag: ui".
            line.append(itemName).append(": ").append(item);
            changes.add(line.toString());
        }
    }

    /**
     * Calculate the difference between newly tracked and removed findings. For each addition/deletion a changed entry
     * will be added to changes.
     */
    private static void addFindingChanges(List<String> changes, TaskDiff taskDiff, ISolmeRioServiceInfo serviceInfo)
            throws StorageException {
        // Added findings are always listed before removed ones.
        addFindingChanges(changes, taskDiff.getAddedTaskFindings(), true, serviceInfo);
        addFindingChanges(changes, taskDiff.getRemovedTaskFindings(), false, serviceInfo);
    }

    /**
     * Adds a change entry for each finding in findingsMap.
     * 
     * @param added
     *            if true adds the finding as an added finding, otherwise as a removed finding.
     */
    private static void addFindingChanges(List<String> changes, Map<String, TrackedFinding> findingsMap, boolean added,
            ISolmeRioServiceInfo serviceInfo) throws StorageException {
        String projectId = serviceInfo.getProjectId();
        for (TrackedFinding finding : findingsMap.values()) {
            StringBuilder line = new StringBuilder();
            if (added) {
                line.append("Added ");
            } else {
                line.append("Removed ");
            }
            // The finding part is an HTML fragment, so the change line mixes plain text with
            // markup.
            line.append("Finding ").append(
                    buildFindingsSummaryElement(finding, projectId, serviceInfo.getGlobalStorageSystem()));
            changes.add(line.toString());
        }
    }

    /** Writes a comment to the {@link Task} including changes to the resolution and status. */
    public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task,
            ISolmeRioServiceInfo serviceInfo) throws StorageException {
        List<String> changes = new ArrayList<>();
        checkChange(task.getStatus().getReadableName(), newStatus.getReadableName(), "Status", changes);
        checkChange(task.getResolution().getReadableName(), newResolution.getReadableName(), "Resolution", changes);
        updateTask(task, changes, serviceInfo);
    }

    /**
     * Updates the {@link Task}. If the {@link Task} has changed it creates a comment with the changes, updates the
     * updated timestamp and sends out a notification.
     */
    private static void updateTask(Task task, List<String> changes, ISolmeRioServiceInfo serviceInfo)
            throws StorageException {
        // The comment, updated timestamp, updater and notification are all skipped when nothing
        // changed.
        if (changes.size() > 0) {
            // The same timestamp is used for both the comment and the updated time so they match
            // exactly.
            long now = DateUtils.getNow().getTime();
            String currentUser = serviceInfo.getUser().getUsername();
            // Changes are joined with newlines, one change per line of the comment.
            task.addComment(currentUser, now, StringUtils.concat(changes, "\n"), true);
            task.setUpdated(now);
            task.setUpdatedBy(currentUser);
            TaskNotificationUtils.sendChangeNotification(task, changes, serviceInfo);
        }
    }

    /**
     * Checks if previousValue and value are equal, if not add a change for the value of valueName to changes including
     * the previous and new values.
     */
    private static void checkChange(String previousValue, String value, String valueName, List<String> changes) {
        checkChange(previousValue, value, valueName, changes, true);
    }

    /**
     * Checks if previousValue and value are equal, if not add a change for the value of valueName to changes. The
     * previous and new values are only included if addValueChanges is true.
     */
    private static void checkChange(String previousValue, String value, String valueName, List<String> changes,
            boolean addValueChanges) {
        // Null and empty count as equal here, so clearing a null field to "" records no change.
        if (!isEqual(previousValue, value)) {
            // Nulls are shown as empty quotes, e.g. "Subject changed from '' to 'Fix'".
            if (previousValue == null) {
                previousValue = "";
            }
            if (value == null) {
                value = "";
            }
            if (addValueChanges) {
                changes.add(valueName + " changed from '" + previousValue + "' to '" + value + "'");
            } else {
                changes.add(valueName + " changed");
            }
        }
    }

    /** Checks if two values are equal with null string being equal to an empty string. */
    private static boolean isEqual(String previousValue, String value) {
        // This check must come before Objects.equals, which would treat null and "" as different.
        if (StringUtils.isEmpty(previousValue) && StringUtils.isEmpty(value)) {
            return true;
        }
        return Objects.equals(previousValue, value);
    }

    /** Returns a list of all {@link Task}s from tasks which have a {@link ETaskStatus} included in statusSet. */
    public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statusSet) {
        return CollectionUtils.filter(tasks, task -> statusSet.contains(task.getStatus()));
    }

    /**
     * Returns all tags used in the given tasks.
     */
    public static Set<String> getAllTags(List<Task> tasks) {
        Set<String> tags = new HashSet<>();
        for (Task task : tasks) {
            // Null tags are dropped so the result never contains null.
            Set<String> nonNullTags =
                    task.getTags().stream().filter(Objects::nonNull).collect(Collectors.toSet());
            tags.addAll(nonNullTags);
        }
        return tags;
    }

    /**
     * Returns a html element consisting of the finding message, linked to the finding if a link is available, and the
     * finding's location.
     */
    private static String buildFindingsSummaryElement(TrackedFinding finding, String projectName,
            SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        String link = FindingsServiceUtils.buildFindingURL(finding, projectName, globalStorageSystem);
        StringWriter stringWriter = new StringWriter();
        HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
        // Without a URL the message is still shown, only without a link.
        if (link != null) {
            // The message is wrapped in literal quotes, inside the link text.
            writer.addClosedTextElement(EHTMLElement.A, "\"" + finding.getMessage() + "\"", EHTMLAttribute.HREF, link);
        } else {
            writer.addText("\"" + finding.getMessage() + "\"");
        }
        writer.addText(" in ");
        writer.addClosedTextElement(EHTMLElement.CODE, finding.getLocationString());
        // Closing the writer flushes the output into the StringWriter before it is read.
        writer.close();
        return stringWriter.toString();
    }
}
