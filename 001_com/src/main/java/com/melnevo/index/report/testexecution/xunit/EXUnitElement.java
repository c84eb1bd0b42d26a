/*
 * Element states for the XUnit SAX handler, each listing the elements that may come next: a test
 * may be followed by a failure or another test, and a failure only by a test.
 */
package com.melnevo.index.report.testexecution.xunit;

import java.util.EnumSet;

import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;

enum EXUnitElement implements ElementEnumSaxHandler.IElementEnum<EXUnitElement> {

    TEST {
        @Override
        public EnumSet<EXUnitElement> nextElements() {
            return EnumSet.of(FAILURE, TEST);
        }
    },

    FAILURE {
        @Override
        public EnumSet<EXUnitElement> nextElements() {
            return EnumSet.of(TEST);
        }
    }
}
