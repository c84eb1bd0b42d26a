package com.melnevo.index.report.parser;

import java.util.Optional;

/**
 * A parser that accepts a path prefix from where to read the report.
 */
public interface IPathPrefixedReportParser {

	/**
	 * Sets the path prefix from where to read the report.
	 */
	void setPathPrefix(Optional<String> pathPrefix);
}
