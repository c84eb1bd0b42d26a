package com.melnevo.index.configuration.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

/** The Cppcheck tool configuration is built from the shipped Cppcheck rules, which hold the ids cppcheck reports. */
class CppcheckConfigurationTest {

	@Test
	void registersAFindingPerShippedRule() throws Exception {
		CppcheckConfiguration configuration = new CppcheckConfiguration();

		// An empty descriptor list would mean that no shipped rule was read.
		assertFalse(configuration.getFindingDescriptors().isEmpty());
		assertTrue(CppcheckMessageManager.getInstance().hasRule("nullPointer"));
		// reported by cppcheck 2.10, though its error list omits them
		assertTrue(CppcheckMessageManager.getInstance().hasRule("uninitvar"));
		assertTrue(CppcheckMessageManager.getInstance().hasRule("legacyUninitvar"));
		// A made-up id must be rejected, so hasRule does not accept every name.
		assertFalse(CppcheckMessageManager.getInstance().hasRule("noSuchCppcheckRule"));
	}
}
