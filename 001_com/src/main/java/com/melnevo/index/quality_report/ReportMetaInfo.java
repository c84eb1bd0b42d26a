package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The meta information of a {@link QualityReport}.
 *
 */
@ExportToTypeScript
public class ReportMetaInfo implements Serializable {

	/**
	 * The serialVersionUID for saving and loading from the
	 * {@link QualityReportsIndex} index.
	 */
	private static final long serialVersionUID = 1L;

	/** Property key for id. */
	private static final String PROPERTY_ID = "id";

	/** Property key for name. */
	private static final String PROPERTY_NAME = "name";

	/** Property key for creationTimestamp. */
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";

	/** Property key for author. */
	private static final String PROPERTY_AUTHOR = "author";

	/** Property key for comment. */
	private static final String PROPERTY_COMMENT = "comment";

	/** The quality report ID. */
	@Nullable
	@JsonProperty(PROPERTY_ID)
	private String id;

	/** The quality report name. */
	@JsonProperty(PROPERTY_NAME)
	private final String name;

	/** The quality report creation timestamp. */
	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;

    /** The name of the user who created this report */
	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;

	/** An optional custom comment for the report. */
	@Nullable
	@JsonProperty(PROPERTY_COMMENT)
	private final String comment;

	/**
	 * Property names come from the same constants as the field annotations, keeping the creator
	 * and the fields in sync.
	 */
	@JsonCreator
	public ReportMetaInfo(@JsonProperty(PROPERTY_ID) String id, @JsonProperty(PROPERTY_NAME) String name,
						  @JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp, @JsonProperty(PROPERTY_AUTHOR) String author,
						  @Nullable @JsonProperty(PROPERTY_COMMENT) String comment) {
		// id is the only non-final field, so it can be assigned after construction through setId.
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.author = author;
		this.comment = comment;
	}

	/**
	 * Returns the name for the report.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the id of the report.
	 */
	public void setId(@Nonnull String id) {
		// hashCode and equals both include id, so changing it alters both; do not call this while
		// the object is held in a hash-based collection.
		this.id = id;
	}

	/**
	 * Returns the id of the report.
	 */
	@Nullable
	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// All five fields, in step with equals.
		return Objects.hash(id, name, creationTimestamp, author, comment);
	}

	/**
	 * Returns who issued the creation of the report
	 */
	public String getAuthor() {
		return author;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// instanceof, unlike the getClass check in QualityReport, lets a subclass instance compare
		// equal.
		if (!(obj instanceof ReportMetaInfo)) {
			return false;
		}

		ReportMetaInfo other = (ReportMetaInfo) obj;

		// creationTimestamp is boxed by Objects.equals, but the comparison is still by value.
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(creationTimestamp, other.creationTimestamp)
				&& Objects.equals(author, other.author) && Objects.equals(comment, other.comment);
	}
}
