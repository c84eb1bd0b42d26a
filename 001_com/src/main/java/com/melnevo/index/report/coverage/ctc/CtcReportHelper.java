package com.melnevo.index.report.coverage.ctc;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

import com.melnevo.index.report.coverage.ctc.ProbeInfo.EExecutionInfo;

/**
 * Static helpers that sort CTC probe types and read counter attributes. Type checks are mostly
 * case-insensitive, with exceptions (see isWhileLoop, isIfOrElseIf).
 */
public class CtcReportHelper {
	/**
	 * Get execution count from attribute.
	 *
	 * @return 0 if the attribute is not present or no integer, otherwise its value.
	 */
	public static int getExecutionCounter1(Attributes attributes) {
		return getExecutionCounter(attributes, "count1", 0);
	}

	/**
	 * Get execution count from attribute.
	 *
	 * @return 0 if the attribute is not present or no integer, otherwise its value.
	 */
	public static int getExecutionCounter2(Attributes attributes) {
		return getExecutionCounter(attributes, "count2", 0);
	}

	/**
	 * Transforms the count1 or count2 attribute to {@link EExecutionInfo}.
	 */
	public static EExecutionInfo getExecutionInfoFromAttribute(Attributes attributes, String attributeName) {
		// -1 stands for a missing or unparsable counter and is passed as such to
		// EExecutionInfo.fromInt.
		return EExecutionInfo.fromInt(getExecutionCounter(attributes, attributeName, -1));
	}

	private static int getExecutionCounter(Attributes attributes, String attributeName, int defaultValue) {
		return toInt(attributes.getValue(attributeName), defaultValue);
	}

	/** Returns true iff the probe type starts with {@code expr_} */
	public static boolean isExpr(String probeType) {
		return probeType.startsWith("expr_");
	}

	/**
	 * Returns true iff there will be no subsequent probe type for this block, i.e. block_end, so that the line
	 * coverage can be determined directly.
	 */
	public static boolean isNoEndBlockConstruct(ProbeInfo currentProbeInfo) {
		String probeType = currentProbeInfo.getType();
		return isReturnOrBreak(probeType) || isTernary(probeType) || isThrow(probeType) || isExpr(probeType)
				|| isContinue(probeType) || isGoto(probeType) || isLabel(probeType);
	}

	/** Returns true iff the given probe type is either return or break **/
	public static boolean isReturnOrBreak(String probeType) {
		return "return".equalsIgnoreCase(probeType) || "break".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is ternary */
	public static boolean isTernary(String probeType) {
		return "ternary".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is a regular else tag */
	public static boolean isElse(String probeType) {
		return "else".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is continue tag */
	public static boolean isContinue(String probeType) {
		return "continue".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is goto tag */
	public static boolean isGoto(String probeType) {
		return "goto".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is label tag */
	public static boolean isLabel(String probeType) {
		return "label".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is throw tag */
	public static boolean isThrow(String probeType) {
		return "throw".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type corresponds to a for loop or a for each */
	public static boolean isForLoop(String probeType) {
		return "for".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type corresponds to a while loop */
	public static boolean isWhileLoop(String probeType) {
		// This is a substring check, so types such as do_while also match.
		return probeType.contains("while");
	}

	/** Returns true iff the given probe type corresponds to if or else if block */
	public static boolean isIfOrElseIf(String probeType) {
		// This is a substring check, so every type containing if matches, including else_if.
		return probeType.contains("if");
	}

	/** Returns true iff the given probe type is do while */
	public static boolean isDoWhile(String probeType) {
		return "do".equalsIgnoreCase(probeType);
	}

	/** Returns true iff the given probe type is either case or default */
	public static boolean isCaseOrCaseDefault(String probeType) {
		return "case".equalsIgnoreCase(probeType) || "default".equalsIgnoreCase(probeType);
	}

	/** Throws {@link InvalidCtcCoverageFileException} with the given error message if the given integer is {@code -1} */
	public static void validateIntegerAttribute(String errorMessage, int intAttribute)
			throws InvalidCtcCoverageFileException {
		// -1 is the default of toInt, so a literal -1 attribute is also rejected.
		if (intAttribute == -1) {
			throw new InvalidCtcCoverageFileException(errorMessage);
		}
	}

	/** Wrapper for {@link Integer#parseInt(String)} which returns the given default Integer in case of errors */
	public static int toInt(String value, int defaultValue) {
		try {
			// Integer.parseInt throws NumberFormatException on null too, so a missing attribute
			// also yields the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns true iff the given probe type corresponds to a loop
	 * Ignores do while.
	 */
	public static boolean isLoop(String probeType) {
		return isForLoop(probeType) || isWhileLoop(probeType);
	}

	/**
	 * Returns true iff the given probe type corresponds to a branch construct
	 */
	public static boolean isBranch(String probeType) {
		return isIfOrElseIf(probeType) || isTernary(probeType);
	}

	/**
	 * Returns true iff the given probe type should be ignored by our coverage
	 */
	public static boolean isIgnoredProbeType(String probeType) {
		// Probes of these types get no line coverage, but multi_cond_ ones still feed probe-based
		// coverage.
		return probeType.startsWith("multi_cond_") || isDoWhile(probeType) || isLineDirective(probeType);
	}

	/**
	 * Returns true iff the given probe type is a line directive
	 */
	public static boolean isLineDirective(String probeType) {
		return probeType.equals("line_directive");
	}

	/**
	 * Determines line coverage for loops or branch construct based on execution counts.
	 *
	 * @param executedWithTrueValue  Returns NA, executed or not executed.
	 * @param executedWithFalseValue Returns NA, executed or not executed.
	 * @param probeType              Current probe type.
	 */
	public static ELineCoverage determineLineCoverageForLoopAndBranchConstruct(
			EExecutionInfo executedWithTrueValue, EExecutionInfo executedWithFalseValue, String probeType) {

		if (executedWithTrueValue == EExecutionInfo.NOT_EXECUTED
				&& executedWithFalseValue == EExecutionInfo.NOT_EXECUTED) {
			return ELineCoverage.NOT_COVERED;
		} else if (executedWithTrueValue == EExecutionInfo.NOT_EXECUTED
				&& executedWithFalseValue == EExecutionInfo.EXECUTED) {
			// false is executed but not true
			if (CtcReportHelper.isLoop(probeType)) {
				return ELineCoverage.NOT_COVERED;
			}
		} else if (executedWithTrueValue == EExecutionInfo.EXECUTED
				&& executedWithFalseValue == EExecutionInfo.NOT_EXECUTED) {
			// true is executed but not false
			if (CtcReportHelper.isLoop(probeType)) {
				return ELineCoverage.FULLY_COVERED;
			}
		} else if (executedWithTrueValue == EExecutionInfo.EXECUTED
				&& executedWithFalseValue == EExecutionInfo.EXECUTED) {
			// Both true and false are executed
			return ELineCoverage.FULLY_COVERED;
		}
		// Also reached when either value is NA, e.g. NOT_EXECUTED with NA gives PARTIALLY_COVERED.
		return ELineCoverage.PARTIALLY_COVERED;
	}

	/** Removes the {@code const_} prefix from the given probe type **/
	public static String removeConstPrefix(String probeType) {
		return StringUtils.stripPrefix(probeType, "const_");
	}
}
