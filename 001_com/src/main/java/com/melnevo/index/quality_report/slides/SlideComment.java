/*
 * Immutable comment that pairs Markdown text with an optional icon, compared by value through
 * equals and hashCode.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A Markdown containing comment that can optionally be marked with a symbol indicating whether it is positive or negative.
 */
@ExportToTypeScript
public class SlideComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_TEXT = "text";

	private static final String PROPERTY_ICON = "icon";

	@JsonProperty(PROPERTY_TEXT)
	public final String text;

	/**
	 * Null when the comment has no icon; equals still treats two null icons as a match.
	 */
	@Nullable
	@JsonProperty(PROPERTY_ICON)
	public final ECommentIcon icon;

	@JsonCreator
	public SlideComment(@JsonProperty(PROPERTY_TEXT) String commentText, @JsonProperty(PROPERTY_ICON) ECommentIcon commentIcon) {
		text = commentText;
		icon = commentIcon;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires the exact same class, so a subclass instance never equals a SlideComment. The
		// icon is compared by reference with ==.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SlideComment that = (SlideComment) o;
		return Objects.equals(this.text, that.text) && this.icon == that.icon;
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, icon);
	}
}
