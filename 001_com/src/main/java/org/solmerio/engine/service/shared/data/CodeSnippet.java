package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a code snippet created in findings details. */
@ExportToTypeScript
public class CodeSnippet implements Serializable {

	/** Serial Version. */
	private static final long serialVersionUID = 1L;

	/** Code snippet location property name */
	private static final String LOCATION_PROPERTY = "location";

	/** Code snippet commit descriptor property name */
	private static final String COMMIT_DESCRIPTOR_PROPERTY = "commit";

	/** Code snippet finding IDs property name */
	private static final String FINDING_IDS_PROPERTY = "findingIds";

	/** Creation time timestamp property name */
	private static final String TIME_CREATED_PROPERTY = "timeCreated";

	/** Render from finding property name */
	private static final String SHOULD_RENDER_FROM_FINDING_PROPERTY = "shouldRenderFromFinding";

	/** Location of the snippet */
	@JsonProperty(LOCATION_PROPERTY)
	private final TextRegionLocation location;

	/** Commit descriptor of the snippet */
	@JsonProperty(COMMIT_DESCRIPTOR_PROPERTY)
	private final CommitDescriptor commit;

	/** Finding IDs for this snippet */
	@JsonProperty(FINDING_IDS_PROPERTY)
	private List<String> findingIds;

	/** Timestamp of creation */
	@JsonProperty(TIME_CREATED_PROPERTY)
	private final long timeCreated;

	/** Whether to render from finding. */
	@JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY)
	private final boolean renderFromFinding;

	/**
	 * Constructor. A {@code null} list of finding IDs is replaced by an empty
	 * list.
	 */
	@JsonCreator
	public CodeSnippet(@JsonProperty(LOCATION_PROPERTY) TextRegionLocation location,
			@JsonProperty(COMMIT_DESCRIPTOR_PROPERTY) CommitDescriptor commit,
			@JsonProperty(FINDING_IDS_PROPERTY) List<String> findingIds,
			@JsonProperty(TIME_CREATED_PROPERTY) long timeCreated,
			@JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY) boolean renderFromFinding) {
		this.location = location;
		this.commit = commit;
		// Start from an empty list so findingIds is never null, even when JSON omits the property;
		// a non-null argument is stored as given, not copied, so the caller's list and this
		// snippet share later changes.
		this.findingIds = new ArrayList<>();
		if (findingIds != null) {
			this.findingIds = findingIds;
		}
		this.timeCreated = timeCreated;
		this.renderFromFinding = renderFromFinding;
	}

	/** @return the location. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** @return the {@link CommitDescriptor}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @return the finding IDs. */
	public List<String> getFindingIds() {
		return findingIds;
	}

	/** @return the time of creation. */
	public long getTimeCreated() {
		return timeCreated;
	}

	/** @return whether the snippet should be rendered from the finding. */
	public boolean shouldRenderFromFinding() {
		return renderFromFinding;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal snippets always share a hash
		// code. The finding ID list is mutable, so changing it after insertion into a hash set
		// breaks lookup.
		return Objects.hash(location, commit, findingIds, timeCreated, renderFromFinding);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class comparison rather than instanceof, so a subclass instance is never equal to
		// a plain snippet.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CodeSnippet otherCodeSnippet = (CodeSnippet) o;
		// Objects.equals on the primitive fields boxes them, which gives the same result as
		// comparing the long and the boolean with ==.
		return Objects.equals(location, otherCodeSnippet.getLocation())
				&& Objects.equals(commit, otherCodeSnippet.getCommit())
				&& Objects.equals(findingIds, otherCodeSnippet.getFindingIds())
				&& Objects.equals(timeCreated, otherCodeSnippet.getTimeCreated())
				&& Objects.equals(renderFromFinding, otherCodeSnippet.shouldRenderFromFinding());
	}
}
