package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A {@link ChangeRegion} one can attach the identity of code to. It also
 * references the {@link TokenElementInfo} the code is coming from. This class
 * can be subclassed for languages we want to track specific code changes such
 * as moves. By itself it represents the entire file.
 */
public class MatchRegion extends ChangeRegion {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Identifier for the {@link #id} of regions covering the entire file. */
	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The file the region belongs to. */
	private final String uniformPath;

	/**
	 * The file the region was originally persisted in. May be <code>null</code>.
	 */
	private final String originPath;

	/** The language of the region. */
	private final ELanguage language;

	/**
	 * Uniquely identifies the region in its belonged file. Regions covering the
	 * entire file use {@link #ENTIRE_FILE_ID}.
	 */
	protected final String id;

	/** The hash of the content of this region. */
	protected String contentHash;

	/** The match, only loaded on demand! */
	protected transient MatchRegion match;

	/** The content, only loaded on demand! */
	protected transient MatchRegionContent content;

	/**
	 * A flag that is set if this {@link MatchRegion} was created rather than
	 * loaded from the store. Used to determine if region needs to be persisted.
	 */
	private transient boolean wasNotLoadedFromStore = false;

	/**
	 * Set this flag in your subclass if this region was not modified after being
	 * created but is necessary for other {@link MatchRegion}s to be found by
	 * refactoring detection.
	 */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * See {@link #needsToBeSavedForRefactoringDetection}
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
		this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
	}

	/** Constructor. */
	protected MatchRegion(int startOffset, int endOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
			String originPath, String id) {
		super(startOffset, endOffset, lastChangeTimestamp);
		this.id = id;
		this.uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = elementInfo.getLanguage();
		this.wasNotLoadedFromStore = true;
	}

	/**
	 * Constructor to create a {@link MatchRegion} for the complete file.
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, String originPath) {
		// The end is inclusive, so a 10-character text spans 0 to 9. Empty text gives 0 to 0.
		this(0, getRegionEnd(elementInfo), lastChangeTimestamp, elementInfo, originPath, ENTIRE_FILE_ID);
		// Content and hash are computed eagerly here, so regions for the entire file always have
		// content.
		this.content = new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage());
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * Calculates the end indexed based on the given {@link TokenElementInfo}s
	 * {@code text}.
	 */
	private static int getRegionEnd(TokenElementInfo elementInfo) {
		// Empty text is special-cased to avoid an end of -1.
		int elementLength = elementInfo.getText().length();
		if (elementLength == 0) {
			return 0;
		}
		return elementLength - 1;
	}

	/** The file the region belongs to. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Name of region. */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/** Name of region. */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/** Qualified name of region. */
	public String getQualifiedName() {
		// The id is appended to the path. For regions covering the entire file it is "entire
		// file".
		return uniformPath + UniformPathUtils.SEPARATOR + id;
	}

	/**
	 * Returns the qualified name based on the origin path.
	 *
	 * This call is forbidden before {@link #hasOriginInformation()}, otherwise
	 * fails.
	 */
	public String getOriginQualifiedName() {
		// Callers must check hasOriginInformation first, because originPath may be null.
		CCSMAssert.isNotNull(originPath);
		return originPath + UniformPathUtils.SEPARATOR + id;
	}

	/**
	 * If an origin information is present, {@link #getOriginQualifiedName()} is
	 * permitted.
	 */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/**
	 * True if region was matched with another region from previous revision.
	 */
	public boolean isMatched() {
		return match != null;
	}

	/**
	 * Matches this region with the given one in both directions. Both regions
	 * must be unmatched.
	 */
	public void match(MatchRegion other) {
		// This check prevents a region from being rematched, which would leave the old partner
		// pointing at it.
		CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");

		this.match = other;
		// The link is set on both sides so that isMatched holds on each region.
		other.match = this;
	}

	/** Getter. */
	public String getContentHash() {
		return contentHash;
	}

	/** Whether this region has valid content to be persisted. */
	public boolean hasContent() {
		return content != null;
	}

	/** Getter. */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Setter. */
	public void setContent(MatchRegionContent content) {
		// Content can be set only once, so it cannot diverge from a contentHash that was already
		// computed.
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/**
	 * Returns the last change timestamp of the matched {@link MatchRegion}.
	 */
	public long getLastChangeTimestampOfMatch() {
		// Requires isMatched; the match is transient and is absent after deserialization.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Getter. */
	public MatchRegion getMatch() {
		return match;
	}

	/**
	 * Whether this region is unmatched or differs in position or path from its
	 * match.
	 */
	public boolean hasMoved() {
		// An unmatched region is reported as moved.
		if (!isMatched()) {
			return true;
		}

		// everything except lastChangeTimestamp
		return getEnd() != match.getEnd() || getStart() != match.getStart()
				|| !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/**
	 * Decides whether region should be persisted in the database. Only regions
	 * with content and non-loaded from the store should be persisted, and only
	 * if they are unmatched or needed for refactoring detection.
	 */
	public boolean shouldBePersisted() {
		// Loaded regions are never saved again. Matched new regions are saved only when the
		// refactoring flag is set.
		if (hasContent() && wasNotLoadedFromStore) {
			return !isMatched() || needsToBeSavedForRefactoringDetection;
		}

		return false;
	}

	/** See {@link ELanguage} */
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Position and timestamp are left out, so moved regions with the same id and content
		// compare as equal.
		return Objects.hash(uniformPath, id, contentHash);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MatchRegion)) {
			return false;
		}
		MatchRegion otherRegion = (MatchRegion) other;
		return Objects.equals(uniformPath, otherRegion.uniformPath) && Objects.equals(id, otherRegion.id)
				&& Objects.equals(contentHash, otherRegion.contentHash);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.melnevo.index.code_change.ChangeRegion#toString()
	 */
	@Override
	public String toString() {
		return uniformPath + "#" + getSimpleName() + " : " + super.toString();
	}

}
