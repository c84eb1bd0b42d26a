package org.solmerio.engine.index.code_clones;

import java.io.Serializable;

/**
 * A chunk of a file: a fixed number of consecutive normalized units (the chunk length), identified by the hash of
 * their normalized texts. Chunk i of a file starts at unit i, so consecutive chunks overlap.
 */
public class CloneChunk implements Serializable {

	/**
	 * Chunks are stored serialized in the by-path index, so changing fields affects reading stored
	 * chunks.
	 */
	private static final long serialVersionUID = 1L;

	/** Hash of the normalized units of the chunk. */
	private final String hash;

	/** Index of the first unit (and of the chunk) within the file. */
	private final int firstUnitIndex;

	/** Offset of the first character of the first unit. */
	private final int rawStartOffset;

	/** Offset of the last character of the last unit. */
	private final int rawEndOffset;

	/** One-based line of the first unit. */
	private final int rawStartLine;

	/** One-based line of the last unit. */
	private final int rawEndLine;

	/** Constructor. */
	public CloneChunk(String hash, int firstUnitIndex, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this.hash = hash;
		// The unit index doubles as the chunk position: with chunk length 5, chunk 2 covers units
		// 2 to 6.
		this.firstUnitIndex = firstUnitIndex;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** @see #hash */
	public String getHash() {
		return hash;
	}

	/** @see #firstUnitIndex */
	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	/** @see #rawStartOffset */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** @see #rawEndOffset */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** @see #rawStartLine */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** @see #rawEndLine */
	public int getRawEndLine() {
		return rawEndLine;
	}

	@Override
	public String toString() {
		return hash + "@" + firstUnitIndex + " (lines " + rawStartLine + "-" + rawEndLine + ")";
	}
}
