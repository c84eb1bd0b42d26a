package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** Represents contents of file in project. */
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** JSON property name for {@link #contentHashByFilePath}. */
	private static final String CONTENT_HASH_BY_FILE_PATH_PROPERTY = "contentHashByFilePath";

	/** Key is the file path, value is hash of the content. */
	@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY)
	private final Map<String, String> contentHashByFilePath;

	/**
	 * Creates comparison input for maintenance contents comparison.
	 *  @param contributor
	 *            contributor name.
	 * @param project
	 *            project name.
	 */
	@JsonCreator
    public FilePathsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY) Map<String, String> contentHashByFilePath) {
		// The map is stored as given, so it may be null, and later changes to the caller's map
		// show through getValues.
		super(contributor, project);
		this.contentHashByFilePath = contentHashByFilePath;
	}

	@Override
	public Map<String, String> getValues() {
		// Returns the stored map itself, so callers that change it change this contribution.
		return contentHashByFilePath;
	}
}
