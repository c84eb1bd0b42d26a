/*
 * Registers one finding for each category name that ClangReportParser reports for the Clang static
 * analyzer, all under the tool name and category "Clang". Each finding applies to C++ only, is
 * enabled as RED, and goes into the "Static analysis" group.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ClangReportParser;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/** Configuration of the Clang static analyzer findings. */
public class ClangConfiguration extends ToolConfigurationBase {

	/** Name of the finding category */
	public static final String CATEGORY_NAME = "Clang";

	/**
	 * Constructor.
	 */
	public ClangConfiguration() {
		super(EAnalysisTool.CLANG, "Clang", CATEGORY_NAME);
		// The category name serves as the finding name, as part of its description, and as the
		// last argument to registerFinding. For example, a category "Dead store" would give the
		// description "Dead store checks performed by Clang static analyzer."
		for (String clangCategory : ClangReportParser.getClangCategoryNames()) {
			FindingDescriptor finding = new FindingDescriptor(clangCategory, EAnalysisTool.CLANG,
					EnumSet.of(ELanguage.CPP), EFindingEnablement.RED,
					clangCategory + " checks performed by Clang static analyzer.");
			registerFinding(finding, getGroup("Static analysis"), clangCategory);
		}
	}
}
