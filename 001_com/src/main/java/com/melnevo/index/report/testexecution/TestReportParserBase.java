/*
 * Gathers test executions reported by subclass parsers into one set of import infos, each placed
 * at a uniform path under the test root. Subclasses call reportTestExecution while parsing.
 * convertToImportInfos returns the gathered set, and resetState starts a new empty one.
 */
package com.melnevo.index.report.testexecution;

import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for test execution report (i.e. JUnit, TestNG, etc.) parsers.
 */
public abstract class TestReportParserBase extends ReportParserBase implements IPathPrefixedReportParser {

	/** An optional prefix for the uniform path of test executions. */
	private Optional<String> pathPrefix = Optional.empty();

	/**
	 * Kept across reportTestExecution calls until resetState, and also used to find duplicate
	 * paths.
	 */
	private ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

	@Override
	protected void resetState() {
		// Assigns a new object instead of changing the old one, so a set already returned keeps
		// its entries.
		importInfos = new ExternalAnalysisImportInfos();
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return importInfos;
	}

	/**
	 * Reports a single test execution to the space.
	 */
	protected void reportTestExecution(TestExecution.Builder builder) {

		UniformPath path = UniformPath.testRoot();
		if (pathPrefix.isPresent()) {
			// With prefix "a/b", the path becomes test root, then a/b, then the builder's own
			// path.
			path = path.resolve(UniformPathCompatibilityUtil.convertRelative(pathPrefix.get()));
		}
		path = path.resolve(builder.getAbsolutePath());
		// Matches on the string form, so the first test at a path is kept and any later ones are
		// only logged.
		if (importInfos.getContainedPaths().contains(path.toString())) {
			LOGGER.warn("Test cases with duplicate uniform path, ignoring all but one: " + path);
		} else {
			importInfos.addInfo(new ExternalAnalysisImportInfoTestExecution(path, builder.build()));
		}
	}

	@Override
	public void setPathPrefix(Optional<String> pathPrefix) {
		// Affects only tests reported after this call. An empty Optional drops the prefix.
		this.pathPrefix = pathPrefix;
	}
}
