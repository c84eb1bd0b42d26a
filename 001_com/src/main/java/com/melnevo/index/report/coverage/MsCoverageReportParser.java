package com.melnevo.index.report.coverage;

/**
 * Parses the XML coverage reports of Microsoft's code coverage tools for .NET (<code>dotnet-coverage</code> and
 * <code>dotnet test</code> with the XML output format). They use the modules, functions, ranges and source files
 * of Visual Studio's coverage XML, so this parser reads them as {@link VsCoverageReportParser} does.
 */
public class MsCoverageReportParser extends VsCoverageReportParser {
	// The format is read by the superclass.
}
