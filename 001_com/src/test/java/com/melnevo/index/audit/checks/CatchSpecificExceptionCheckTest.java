/*
 * Feeds a small Java class through local preprocessing and shallow parsing into a check context,
 * runs the catch check once and compares the finding messages for that file. The context must get
 * the element, the syntax tree, the check name and the finding properties before the check
 * instance is initialized with it and executed.
 */
package com.melnevo.index.audit.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;

import com.melnevo.index.check.CheckContext;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Runs the audit check on catch clauses over scanned and shallow-parsed Java code: only specific
 * exceptions (also inside a multi-catch) give findings.
 */
class CatchSpecificExceptionCheckTest {

	@Test
	void reportsOnlySpecificCaughtExceptions() throws CheckException {
		// The catch of plain Exception must give no finding, while the multi-catch gives one
		// finding per alternative, named without package: java.io.IOException shows as
		// IOException.
		String code = "class A {\n" //
				+ "  void f() {\n" //
				+ "    try { g(); } catch (Exception e) { }\n" //
				+ "    try { g(); } catch (java.io.IOException | IllegalStateException e) { h(); }\n" //
				+ "  }\n" //
				+ "}\n";
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, code);

		CheckContext context = new CheckContext(null, null);
		// reset binds the context to this element before the tree and the other settings are set.
		context.reset(element);
		context.setAbstractSyntaxTree(element.getShallowEntitiesWithoutPreprocessorTokens());
		context.setCheckName("Catch of specific exception");
		context.setFindingProperties(Collections.emptyMap());

		CheckInstance check = new CheckInstance(new CheckInfo(CatchSpecificExceptionCheck.class));
		check.initializeAndSetContext(context);
		check.execute();

		// Findings are collected per uniform path inside the context, and the messages follow the
		// order of the alternatives in the source.
		List<String> messages = context.getUniformPathToFindings().getCollectionOrEmpty("src/A.java").stream()
				.map(IndexFinding::getMessage).collect(Collectors.toList());
		assertEquals(List.of("Catch clause catches specific exception `IOException`",
				"Catch clause catches specific exception `IllegalStateException`"), messages);
	}
}
