package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Details about a test: its uniform path, the path of the file that implements it and a content
 * (e.g. a hash of its implementation) that tells whether the test changed. The time of the last
 * change is set when the details are stored and does not take part in {@link #equals(Object)}.
 */
public class TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The uniform path of the source file that implements the test (may be {@code null}). */
	@JsonProperty("sourcePath")
	private final String sourcePath;

	/** Content identifying the test's implementation (may be {@code null}). */
	@JsonProperty("content")
	private final String content;

	/** The time the details last changed or -1 if not stored yet. */
	@JsonProperty("lastChangedTimestamp")
	private long lastChangedTimestamp = -1;

	/** Constructor. */
	@JsonCreator
	public TestDetails(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("sourcePath") String sourcePath,
			@JsonProperty("content") String content) {
		// Nothing here checks for null; sourcePath and content may be null.
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the test's uniform path as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** @see #sourcePath */
	public String getSourcePath() {
		return sourcePath;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

	/** @see #lastChangedTimestamp */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** @see #lastChangedTimestamp */
	public void setLastChangedTimestamp(long lastChangedTimestamp) {
		// The timestamp is left out of equals and hashCode, so setting it does not change equality
		// or the hash of details held in sets or maps.
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// instanceof also accepts subclasses and rejects null.
		if (!(other instanceof TestDetails)) {
			return false;
		}
		TestDetails otherDetails = (TestDetails) other;
		// Objects.equals makes two null source paths, or two null contents, equal.
		return Objects.equals(uniformPath, otherDetails.uniformPath)
				&& Objects.equals(sourcePath, otherDetails.sourcePath) && Objects.equals(content, otherDetails.content);
	}

	@Override
	public int hashCode() {
		// This uses exactly the fields of equals, so equal details always have the same hash.
		return Objects.hash(uniformPath, sourcePath, content);
	}
}
