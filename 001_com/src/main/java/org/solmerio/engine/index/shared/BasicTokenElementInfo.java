package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.element_details.IElementDetail;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * The stored content of a file: uniform path, language, text, the regions of the text filtered from
 * analysis (as deletions) and further element details.
 */
public class BasicTokenElementInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	private final String uniformPath;

	/** The language. */
	private final ELanguage language;

	/** The text content. */
	private final String text;

	/** The filtered regions of the text. */
	private final List<Deletion> filterDeletions;

	/** The element details. */
	private final List<IElementDetail> details;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text,
			List<Deletion> filterDeletions, List<? extends IElementDetail> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		// The lists are copied; the getters wrap them in read-only views.
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the text content. */
	public String getText() {
		return text;
	}

	/** Returns the deletions that describe the regions of the text filtered from analysis. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the element details. */
	public UnmodifiableList<IElementDetail> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/** Returns the first detail of the given type, if any. */
	public <T extends IElementDetail> Optional<T> getFirstDetailOfType(Class<T> type) {
		// Returns the first match in list order; subclasses of the type match too, and the result
		// is empty if none match.
		return details.stream().filter(type::isInstance).map(type::cast).findFirst();
	}

	/**
	 * Returns whether the filter deletions cover every non-whitespace character of the text (so
	 * nothing is left to analyze). An element without content is not filtered.
	 */
	public boolean isFilteredCompletely() {
		// Without deletions the text is not scanned and the result is false.
		if (filterDeletions.isEmpty()) {
			return false;
		}
		boolean hasContent = false;
		// For text " a", if offset 1 is filtered, the result is true. For "   " it is false,
		// because hasContent stays false.
		for (int offset = 0; offset < text.length(); ++offset) {
			// Character.isWhitespace does not treat a non-breaking space as whitespace, so it
			// counts as content.
			if (Character.isWhitespace(text.charAt(offset))) {
				continue;
			}
			hasContent = true;
			// Returns at the first non-whitespace character that is not filtered.
			if (!Deletion.isFilteredOffset(offset, filterDeletions)) {
				return false;
			}
		}
		return hasContent;
	}

	@Override
	public String toString() {
		return uniformPath + " (" + language + ")";
	}
}
