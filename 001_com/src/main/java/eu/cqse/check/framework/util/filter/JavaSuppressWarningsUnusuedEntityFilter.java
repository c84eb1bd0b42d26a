package eu.cqse.check.framework.util.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knowledge about Java annotations that suppress warnings on unused entities.
 */
public class JavaSuppressWarningsUnusuedEntityFilter {

	/** The names (simple and qualified) of the annotation suppressing warnings. */
	public static final Set<String> SUPPRESS_WARNINGS_ANNOTATIONS = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("SuppressWarnings", "java.lang.SuppressWarnings")));
}
