package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the configuration of the comment analysis. */
public class CommentAnalysisConfiguration {

	/** Selector that selects no code entity. */
	public static final String NOTHING_SELECTOR = "false";

	/**
	 * Returns the selector of the Python code entities that require an interface comment: classes
	 * and/or methods.
	 */
	public static String createPythonSelector(boolean classesRequireComments, boolean methodsRequireComments) {
		List<String> types = new ArrayList<>();
		if (classesRequireComments) {
			types.add("type(class)");
		}
		if (methodsRequireComments) {
			types.add("type(method)");
		}
		// Without this check, no types would yield the selector "language(python) & ()".
		if (types.isEmpty()) {
			return NOTHING_SELECTOR;
		}
		// Example: both flags true give "language(python) & (type(class) | type(method))".
		return "language(python) & (" + String.join(" | ", types) + ")";
	}
}
