package com.melnevo.index.comments;

import com.google.common.collect.ImmutableMap;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Comment provider that generates a single comment per file for all given findings.
 * The current version targets several maintainability specific FindingTypes and their occurrences and clusters their
 * location information into an aggregated comment for the file being described.
 *
 * The comment starts with the corresponding maintainability warning for the FindingCluster, followed by
 * links to the locations of all clustered findings.
 */
public class IdenticalFindingTypeCommentProvider extends MultiFindingCommentProviderBase {
    private static final String DEFAULT_MESSAGE = "This file contains %d instances of: ";
    private static final String MISSING_INTERFACE_COMMENTS_MESSAGE =
            "In this file %d interface comments are missing. " +
                    "Consider adding explanatory comments or restricting the visibility.";
    private static final String PUBLIC_ATTRIBUTES_MESSAGE = "This file has %d public attributes, which can be an indicator for poor encapsulation."
            + " You could resolve this by using getters and setters or by restricting the visibility, if possible.";
    /**
     * Both public attribute type ids share one message; the map keys also define which types
     * IdenticalFindingTypeClusterStrategy clusters.
     */
    public static final Map<String, String> TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP = ImmutableMap.of(
            IndexFinding.makeFindingTypeId("Comments", "Missing Interface Comment"), MISSING_INTERFACE_COMMENTS_MESSAGE,
            IndexFinding.makeFindingTypeId("Code Anomalies", "Public class attribute"), PUBLIC_ATTRIBUTES_MESSAGE,
            IndexFinding.makeFindingTypeId("Code Anomalies", "Public class attribute (C++)"), PUBLIC_ATTRIBUTES_MESSAGE);

    public IdenticalFindingTypeCommentProvider(FindingsForReviewComment findingsForReviewComment,
                                               CommitDescriptor commentedCommit,
                                               MelnevoCommitLinkProvider linkProvider) {
        super(findingsForReviewComment, commentedCommit, linkProvider);
    }

    /**
     * Uses the corresponding message for the collected finding type or a default if none is found.
     *
     * @return A message that describes the FindingType that is clustered in this FindingCluster.
     */
    private String getFormatString() {
        // The fallback appends the finding's own message after the count, so that message passes
        // through String.format and a percent sign in it would be read as a format directive.
        if (!TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.containsKey(finding.getTypeId())) {
            return DEFAULT_MESSAGE + finding.getMessage();
        }
        return TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.get(finding.getTypeId());
    }

    @Override
    public String getText() {
        return getCommentText("[New] ", "Line %d: %s", "\n");
    }

    @Override
    public String getMarkdownText() {
        return getCommentText("**[New]** ", "[Line %d](%s)", ",\n");
    }

    private String getCommentText(String label, String findingFormatString, String findingSeparator) {
        StringBuilder sb = new StringBuilder();
        // The label is added only when isNewFinding reports the finding as new.
        if (isNewFinding()) {
            sb.append(label);
        }
        String formatString = getFormatString();
        // Every template contains one %d, filled with the total finding count including related
        // findings, for example 5 in "This file has 5 public attributes".
        sb.append(String.format(formatString, getFindingsToComment().size()));
        sb.append("\n");
        sb.append("\n");
        sb.append("View in Melnevo:");
        sb.append("\n");
        List<TrackedFinding> findingsToComment = getFindingsToComment();
        // The separator goes only between entries, so the list has no trailing comma or newline.
        for (int i = 0; i < findingsToComment.size(); i++) {
            if (i > 0) {
                sb.append(findingSeparator);
            }
            TrackedFinding finding = findingsToComment.get(i);
            sb.append(
                    String.format(findingFormatString, FindingUtils.getStartLine(finding),
                            linkProvider.createFindingsDetailLink(finding.getId())));
        }
        return sb.toString();
    }

    private List<TrackedFinding> getFindingsToComment() {
        // Sorted with TrackedFindingComparator so the order of links stays stable between runs.
        return findingsForReviewComment.getAllFindings().stream().sorted(new TrackedFinding.TrackedFindingComparator())
                .collect(Collectors.toList());
    }
}
