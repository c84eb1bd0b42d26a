/*
 * Attribute keys read from XUnit test elements, matched by their lower-cased constant names.
 */
package com.melnevo.index.report.testexecution.xunit;

enum EXUnitAttribute {
    NAME,
    TIME,
    RESULT,
    METHOD,
    TYPE,
}
