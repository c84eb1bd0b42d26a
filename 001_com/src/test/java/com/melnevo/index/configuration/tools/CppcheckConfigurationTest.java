package com.melnevo.index.configuration.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

/** The Cppcheck tool configuration is built from the shipped Cppcheck rules. */
class CppcheckConfigurationTest {

	@Test
	void registersAFindingPerShippedRule() throws Exception {
		CppcheckConfiguration configuration = new CppcheckConfiguration();

		assertFalse(configuration.getFindingDescriptors().isEmpty());
		assertTrue(CppcheckMessageManager.getInstance().hasRule("nullPointer"));
		assertFalse(CppcheckMessageManager.getInstance().hasRule("noSuchCppcheckRule"));
	}
}
