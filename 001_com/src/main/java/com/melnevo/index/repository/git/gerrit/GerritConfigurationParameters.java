/*
 * Holds four Gerrit feature flags: ignore yellow findings for votes, ignore them for comments,
 * detailed line comments, and voting. They are passed together to the analysis result uploader.
 * The fields are final and package-private, and only the constructor sets them.
 */
package com.melnevo.index.repository.git.gerrit;

public class GerritConfigurationParameters {
    final boolean isIgnoreYellowFindingsForVotesEnabled;
    final boolean isIgnoreYellowFindingsForCommentsEnabled;
    final boolean isDetailedLineCommentsEnabled;
    final boolean isVotingEnabled;

    public GerritConfigurationParameters(
            boolean isIgnoreYellowFindingsForVotesEnabled, boolean isIgnoreYellowFindingsForCommentsEnabled,
            boolean isDetailedLineCommentsEnabled,
            boolean isVotingEnabled) {
        this.isIgnoreYellowFindingsForVotesEnabled = isIgnoreYellowFindingsForVotesEnabled;
        this.isIgnoreYellowFindingsForCommentsEnabled = isIgnoreYellowFindingsForCommentsEnabled;
        this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
        this.isVotingEnabled = isVotingEnabled;
    }
}
