package eu.cqse.check.util.clang;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Utility constants for the Clang based checks.
 */
public class ClangUtils {

	/** The languages Clang can process. */
	public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C, ELanguage.OPEN_CL));
}
