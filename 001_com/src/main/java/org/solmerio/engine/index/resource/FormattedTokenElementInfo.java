package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/**
 * A token element prepared for display: the text is divided into segments (the tokens, or parts of comment tokens),
 * each with a {@link TokenStyle} that gives its token class and, for links, its target. Code link providers add the
 * links.
 */
public class FormattedTokenElementInfo extends TokenElementInfo {

	/**
	 * Changing this number or the fields can make stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The distinct styles of the segments. */
	private final List<TokenStyle> styles = new ArrayList<>();

	/** The index of each style in {@link #styles}. */
	private final Map<TokenStyle, Integer> styleIndices = new HashMap<>();

	/** The segments in text order. */
	private final List<Segment> segments = new ArrayList<>();

	/** Constructor. */
	public FormattedTokenElementInfo(TokenElementInfo element) {
		super(element.getUniformPath(), element.getLanguage(), element.getText(), element.getFilterDeletions(),
				element.getDetails());
		for (IToken token : getRawTokens()) {
			// The token end offset is inclusive, while segment ends are exclusive: a token at 10
			// to 14 gives the segment 10 to 15.
			segments.add(new Segment(token.getOffset(), token.getEndOffset() + 1,
					styleIndex(new TokenStyle(token.getType().getTokenClass(), null, null, null))));
		}
	}

	/** Makes the token link to the line of the file. */
	public void mapTokenToFile(IToken token, String uniformPath, int line) {
		setLink(token.getOffset(), uniformPath, line, null);
	}

	/** Makes the token that starts at the offset link to the location. */
	public void mapTokenToLocation(int offset, ElementLocation location) {
		setLink(offset, null, null, location);
	}

	/**
	 * Lets the linker find a link in each comment; the part of the comment it names becomes a segment that links to
	 * the given location.
	 */
	public <X extends Exception> void mapCommentParts(ICommentPartLinker<X> linker) throws X {
		String text = getText();
		for (int i = 0; i < segments.size(); ++i) {
			Segment segment = segments.get(i);
			TokenStyle style = styles.get(segment.styleIndex);
			// Segments that already link somewhere are left alone, so a link set by offset is
			// never split.
			if (style.tokenClass != ETokenClass.COMMENT || style.isLink()) {
				continue;
			}
			Optional<CommentPartLink> link = linker.extractLink(text.substring(segment.start, segment.end));
			if (!link.isPresent()) {
				continue;
			}
			// The linker's offsets are relative to the comment text: a comment at 100 with a link
			// at 3 to 8 gives 103 to 108.
			int linkStart = segment.start + link.get().start;
			int linkEnd = segment.start + link.get().end;
			List<Segment> parts = new ArrayList<>();
			// Empty parts before or after the link are left out.
			if (linkStart > segment.start) {
				parts.add(new Segment(segment.start, linkStart, segment.styleIndex));
			}
			parts.add(new Segment(linkStart, linkEnd,
					styleIndex(new TokenStyle(ETokenClass.COMMENT, null, null, link.get().location))));
			if (linkEnd < segment.end) {
				parts.add(new Segment(linkEnd, segment.end, segment.styleIndex));
			}
			segments.remove(i);
			segments.addAll(i, parts);
			// Moves past the new parts, so with the loop's ++i the next original segment comes
			// next; each comment gets at most one link per call.
			i += parts.size() - 1;
		}
	}

	/** Returns the distinct styles of the segments. */
	public List<TokenStyle> getStyles() {
		// The list itself is returned; changing it breaks the positions stored in styleIndices.
		return styles;
	}

	/**
	 * Returns the segments as a flat list of triples: start offset, end offset (exclusive) and index of the style
	 * in {@link #getStyles()}.
	 */
	public List<Integer> getTokenStyleIndices() {
		// Three entries per segment: segments 0 to 5 with style 2 and 5 to 9 with style 0 give [0,
		// 5, 2, 5, 9, 0].
		List<Integer> result = new ArrayList<>(segments.size() * 3);
		for (Segment segment : segments) {
			result.add(segment.start);
			result.add(segment.end);
			result.add(segment.styleIndex);
		}
		return result;
	}

	private void setLink(int offset, String uniformPath, Integer line, ElementLocation location) {
		for (Segment segment : segments) {
			// Only the first segment starting exactly at the offset is linked; if there is none,
			// nothing changes.
			if (segment.start == offset) {
				TokenStyle style = styles.get(segment.styleIndex);
				// The old style stays in the list even if no segment uses it anymore.
				segment.styleIndex = styleIndex(new TokenStyle(style.tokenClass, uniformPath, line, location));
				return;
			}
		}
	}

	private int styleIndex(TokenStyle style) {
		// styles and styleIndices must stay in step: each index is the position of its style in
		// styles. Equal styles share one index.
		return styleIndices.computeIfAbsent(style, newStyle -> {
			styles.add(newStyle);
			return styles.size() - 1;
		});
	}

	/** A part of the text with its style. */
	private static class Segment implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int start;

		private final int end;

		private int styleIndex;

		private Segment(int start, int end, int styleIndex) {
			this.start = start;
			this.end = end;
			this.styleIndex = styleIndex;
		}
	}

	/** The style of a segment: its token class and, for links, the target (file and line, or location). */
	public static class TokenStyle implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The class of the token. */
		@JsonProperty("tokenClass")
		private final ETokenClass tokenClass;

		/** The uniform path of the linked file (null if no file link). */
		@JsonProperty("targetUniformPath")
		private final String targetUniformPath;

		/** The line of the linked file (null if no file link). */
		@JsonProperty("targetLine")
		private final Integer targetLine;

		/** The linked location (null if no location link). */
		@JsonProperty("targetLocation")
		private final ElementLocation targetLocation;

		/** Constructor. */
		@JsonCreator
		public TokenStyle(@JsonProperty("tokenClass") ETokenClass tokenClass,
				@JsonProperty("targetUniformPath") String targetUniformPath,
				@JsonProperty("targetLine") Integer targetLine,
				@JsonProperty("targetLocation") ElementLocation targetLocation) {
			this.tokenClass = tokenClass;
			this.targetUniformPath = targetUniformPath;
			this.targetLine = targetLine;
			this.targetLocation = targetLocation;
		}

		/** Returns whether the segment links somewhere. */
		public boolean isLink() {
			// A line without a path does not count as a link.
			return targetUniformPath != null || targetLocation != null;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof TokenStyle)) {
				return false;
			}
			TokenStyle style = (TokenStyle) other;
			return tokenClass == style.tokenClass && Objects.equals(targetUniformPath, style.targetUniformPath)
					&& Objects.equals(targetLine, style.targetLine)
					&& Objects.equals(targetLocation, style.targetLocation);
		}

		@Override
		public int hashCode() {
			// Must agree with equals, because styles are keys of styleIndices.
			return Objects.hash(tokenClass, targetUniformPath, targetLine, targetLocation);
		}
	}

	/** A link found in a part of a comment: start and end (exclusive) within the comment and the target. */
	public static class CommentPartLink {

		/** The start offset within the comment. */
		private final int start;

		/** The end offset (exclusive) within the comment. */
		private final int end;

		/** The target of the link. */
		private final ElementLocation location;

		/** Constructor. */
		public CommentPartLink(int start, int end, ElementLocation location) {
			this.start = start;
			this.end = end;
			this.location = location;
		}
	}

	/** Finds a link in the text of a comment. */
	@FunctionalInterface
	public interface ICommentPartLinker<X extends Exception> {

		/** Returns the link found in the comment, if any. */
		Optional<CommentPartLink> extractLink(String commentContent) throws X;
	}
}
