package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for test artifacts, i.e. the entries below the test root of a project. */
public class TestArtifactUtils {

	/** Returns whether the uniform path denotes a test artifact (lies below the test root). */
	public static boolean isTestArtifact(String uniformPath) {
		String testPrefix = UniformPath.EType.TEST.getPrefix();
		// The "/" check makes a path that merely begins with the prefix text, such as the prefix
		// plus "x", not count as a test artifact.
		return uniformPath.equals(testPrefix) || uniformPath.startsWith(testPrefix + "/");
	}
}
