package com.melnevo.index.search;

import com.google.common.base.Objects;

/**
 * Class representing the source of a {@link SearchToken}, consisting of the
 * {@link ESearchTokenSourceType} and the name of the source.
 */
public class SearchSource {
	/** The type of the source. */
	private final ESearchTokenSourceType sourceType;

	/** The name of the source. Interpretation depends on the type. */
	private final String sourceName;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the source type of the token. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/**
	 * Returns the source name of the token. Interpretation depends on the source
	 * type.
	 */
	public String getSourceName() {
		return sourceName;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(sourceType, sourceName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchSource)) {
			return false;
		}

		SearchSource other = (SearchSource) obj;
		// This assumes a non-null source name; a null name in this instance throws
		// NullPointerException.
		return sourceType == other.sourceType && sourceName.equals(other.sourceName);
	}

}
