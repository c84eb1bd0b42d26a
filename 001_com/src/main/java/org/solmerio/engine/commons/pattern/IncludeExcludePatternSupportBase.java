package org.solmerio.engine.commons.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides with include and exclude patterns whether a string (e.g. a path or a branch name) is
 * included: it is if it matches an include pattern (or no include patterns are given) and
 * matches no exclude pattern. Subclasses define the pattern syntax.
 */
public abstract class IncludeExcludePatternSupportBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final PatternList compiledIncludes = new PatternList();

	/** The compiled exclude patterns. */
	private final PatternList compiledExcludes = new PatternList();

	/** Compiles a pattern of the subclass's syntax to a regular expression. */
	protected abstract Pattern compile(String pattern);

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		// Each pattern is compiled once here, not on every isIncluded call.
		includePatterns.add(pattern);
		compiledIncludes.add(compile(pattern));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(pattern);
		compiledExcludes.add(compile(pattern));
	}

	/** Returns the include patterns as given. */
	public List<String> getIncludePatterns() {
		// This is a read-only view. Patterns can only be added through the add methods, which keep
		// the compiled lists in step.
		return Collections.unmodifiableList(includePatterns);
	}

	/** Returns the exclude patterns as given. */
	public List<String> getExcludePatterns() {
		return Collections.unmodifiableList(excludePatterns);
	}

	/** Returns whether the string is included. */
	public boolean isIncluded(String text) {
		// With no include patterns every string passes this step. Exclude patterns are checked
		// last, so they win over includes.
		if (!compiledIncludes.isEmpty() && !compiledIncludes.matchesAny(text)) {
			return false;
		}
		return !compiledExcludes.matchesAny(text);
	}
}
