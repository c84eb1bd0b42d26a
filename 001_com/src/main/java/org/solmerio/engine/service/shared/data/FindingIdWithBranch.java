/*
 * Pairs a finding ID with a branch name that may be null, read through Jackson via the annotated
 * constructor and also Java-serializable. Equality and hash code depend on both fields, and the
 * branch name can still change through its setter after construction.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Finding ID together with an optional branch name. */
@ExportToTypeScript
public class FindingIdWithBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used by both the field annotation and the creator parameter, so renaming it changes the JSON
	 * key on read and on write.
	 */
	private static final String FINDING_ID_PROPERTY = "findingId";

	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/** Finding ID */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** Branch name */
	@Nullable
	@JsonProperty(BRANCH_NAME_PROPERTY)
	private String branchName;

	/** Constructor */
	@JsonCreator
	public FindingIdWithBranch(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(BRANCH_NAME_PROPERTY) String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #branchName. */
	public Optional<String> getBranchName() {
		// A null branch name becomes an empty Optional, so callers never receive null here.
		return Optional.ofNullable(branchName);
	}

	/** @see #branchName. */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes exactly means a subclass instance is never equal to a plain instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FindingIdWithBranch that = (FindingIdWithBranch) o;
		// The same ID with and without a branch name counts as unequal, since null only matches
		// null.
		return Objects.equals(findingId, that.findingId) &&
				Objects.equals(branchName, that.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(findingId, branchName);
	}
}
