package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utility methods for the uniform paths of tests. */
public class TestUniformPathUtils {

	/**
	 * Converts the path of a test as reported by a tool (relative, e.g.
	 * "com/example/MyTest/testMethod") to its uniform path below the test root. A path that
	 * already starts at the test root is converted as it is.
	 */
	public static UniformPath convertToUniformPath(String testPath) {
		// A path already below the test root is converted as it is, so the test prefix is not
		// added a second time.
		if (TestArtifactUtils.isTestArtifact(testPath)) {
			return UniformPathCompatibilityUtil.convert(testPath);
		}
		String relativePath = testPath;
		// All leading slashes are stripped, for example "//a/B" becomes "a/B", so the path
		// resolves relative to the test root.
		while (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		return UniformPath.testRoot().resolve(UniformPathCompatibilityUtil.convertRelative(relativePath));
	}
}
