package com.melnevo.index.report.testexecution.mstest;

import java.util.EnumSet;

import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;

/**
 * Element names of MSTest's .trx files for the SAX handler; each constant lists which elements may follow it. The
 * test definitions (unit tests with their test methods) and the results (with their error info) may come in
 * either order.
 */
enum ETrxElement implements ElementEnumSaxHandler.IElementEnum<ETrxElement> {

	/**
	 * A test run holds either the unit test definitions or the results first.
	 */
	TESTRUN {
		@Override
		public EnumSet<ETrxElement> nextElements() {
			return EnumSet.of(UNITTEST, UNITTESTRESULT);
		}
	},

	/**
	 * TESTMETHOD only follows UNITTEST, so a test method is taken as belonging to the preceding
	 * unit test.
	 */
	UNITTEST {
		@Override
		public EnumSet<ETrxElement> nextElements() {
			return EnumSet.of(TESTMETHOD, UNITTEST, UNITTESTRESULT);
		}
	},

	TESTMETHOD {
		@Override
		public EnumSet<ETrxElement> nextElements() {
			return EnumSet.of(UNITTEST, UNITTESTRESULT);
		}
	},

	/**
	 * ERRORINFO only follows UNITTESTRESULT, so error info belongs to the preceding result.
	 */
	UNITTESTRESULT {
		@Override
		public EnumSet<ETrxElement> nextElements() {
			return EnumSet.of(ERRORINFO, UNITTESTRESULT, UNITTEST);
		}
	},

	ERRORINFO {
		@Override
		public EnumSet<ETrxElement> nextElements() {
			return EnumSet.of(UNITTESTRESULT, UNITTEST);
		}
	}
}
