package com.melnevo.index.report.coverage.ctc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.DecisionProbeConfiguration;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.melnevo.index.report.coverage.ctc.ProbeInfo.EExecutionInfo;

/**
 * CTC++ Coverage File Parser.
 */
public class CtcReportHandler extends DefaultHandler {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Regular Expression Pattern to match linedir probe description by. */
	private static final Pattern LINEDIR_PATTERN = Pattern
			.compile("#line\\s+\\d+\\s+\"(.*)\"", Pattern.CASE_INSENSITIVE);

	/** The line coverage information retriever. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** The current line coverage information for source file. */
	private LineCoverageInfo currentLineCoverage;

	/** Branch constructs will be stored here until they are executed. */
	private final Stack<ProbeInfo> probeStack = new Stack<>();

	/** This set stores all lines for which we already processed and stored coverage. */
	private final Set<Integer> processedLines = new HashSet<>();

	/** Branch probes that were already parsed with their nesting depth. */
	private final Map<Integer, ProbeInfo> branchedProbeInfoWithNestingInformation = new HashMap<>();

	/** The current source file name. */
	private String currentSourceFileName;

	/** The current method name. */
	private String methodName;

	/** Report file location for logging purposes. */
	private final String coverageReportLocation;

	/** Lookup for statement and decision probes by their line. */
	private final Map<Integer, CoverageProbeBase> coverageProbesByLine = new HashMap<>();

	/**
	 * Creates a CTC++ report handler.
	 *
	 * @param lineCoverageInfoRetriever A {@link CoverageInfoRetriever} to store the line coverage information for the processed
	 *                                  files. Must be not-null.
	 */
	public CtcReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever, String coverageReportLocation) {
		// The constructor fails at once on a null retriever, so later calls can use it without
		// checks.
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		coverageInfoRetriever = lineCoverageInfoRetriever;
		this.coverageReportLocation = coverageReportLocation;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws InvalidCtcCoverageFileException {
		switch (qName) {
			case "file":
				switchSourceFile(attributes.getValue("name"));
				break;
			case "function":
				// Branch probes are remembered per nesting depth only inside one function, so an
				// else can never match an if of another function.
				branchedProbeInfoWithNestingInformation.clear();
				methodName = attributes.getValue("name");
				// Every block opened in the previous function must have been closed by its end
				// probes.
				assertEmptyProbeStack();
				break;
			case "probe":
				processProbeElement(attributes);
				break;
			default:
				break;
		}
	}

	/** Asserts that the probe stack is empty. */
	private void assertEmptyProbeStack() throws AssertionError {
		CCSMAssert.isTrue(probeStack.isEmpty(), String.format(
				"For [Report File = %s, Source File Name = %s, Method Name = %s] branch construct stack [%s] must be empty. ",
				coverageReportLocation, currentSourceFileName, methodName, probeStack));
	}

	/**
	 * Switches to the given source file.
	 */
	private void switchSourceFile(String fileName) {
		currentSourceFileName = fileName;
		currentLineCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(currentSourceFileName);
		// Both caches are keyed by line number alone, so they have to be emptied for each file to
		// keep lines of different files apart.
		processedLines.clear();
		coverageProbesByLine.clear();
	}

	/**
	 * Process a probe element.
	 */
	private void processProbeElement(Attributes attributes) throws InvalidCtcCoverageFileException {
		if (handleSourceSwitch(attributes)) {
			return;
		}

		// we always process probes, even those that we ignore for our line-based coverage as well
		processProbeForProbeBasedCoverage(attributes);

		ProbeInfo currentProbeInfo = createProbeInfo(attributes);
		if (currentProbeInfo == null) {
			return;
		}

		String probeType = currentProbeInfo.getType();
		// probeStack.peek() throws on an empty stack, so a case probe must follow an opening probe
		// on the stack.
		if (CtcReportHelper.isCaseOrCaseDefault(probeType)
				&& CtcReportHelper.isCaseOrCaseDefault(probeStack.peek().getType())
				&& currentProbeInfo.getExecutedWithTrueValue() == EExecutionInfo.NOT_EXECUTED) {
			// We want to reduce the number of case statements noted in the coverage if in reality they are not all executed.
			return;
		}

		if (isBlockEndProbeType(probeType)) {
			// A block end may close several stacked probes at once; see processBlockEndProbeType.
			processBlockEndProbeType(currentProbeInfo);
		} else if (CtcReportHelper.isNoEndBlockConstruct(currentProbeInfo)) {
			// These constructs have no block end probe, so their line is resolved right away.
			updateLineCoverage(currentProbeInfo.getLineNumber(), determineLineCoverage(currentProbeInfo));
		} else {
			probeStack.push(currentProbeInfo);
		}
	}

	/**
	 * Handle switch to other source file.
	 *
	 * @return True if source file switch is handled.
	 */
	private boolean handleSourceSwitch(Attributes attributes) {
		// "linedir_in_function" probes switch the source file based on their
		// description, without requiring an empty probe stack.
		if ("linedir_in_function".equalsIgnoreCase(attributes.getValue("type"))) {
			// The stack is not checked here, because a linedir inside a function may switch files
			// while blocks are still open.
			switchSourceFileForLineDirProbe(attributes);
			return true;
		}

		if ("linedir".equalsIgnoreCase(attributes.getValue("type"))) {
			assertEmptyProbeStack();
			switchSourceFileForLineDirProbe(attributes);
			return true;
		}
		return false;
	}

	/** Switch to the source file the given {@code linedir} probe points to */
	private void switchSourceFileForLineDirProbe(Attributes attributes) {
		String description = attributes.getValue("descr");
		Matcher matcher = LINEDIR_PATTERN.matcher(description);

		if (matcher.matches()) {
			// Group 1 is the quoted path. For example, the description #line 12 "a.c" switches to
			// a.c.
			switchSourceFile(matcher.group(1));
		} else {
			LOGGER.error("Found linedir probe with unsupported pattern: " + description);
		}
	}

	/**
	 * Add appropriate information to probe based coverage, if needed.
	 */
	private void processProbeForProbeBasedCoverage(Attributes attributes) {
		CoverageProbeBase coverageProbe = null;
		// A missing or unparsable line gives -1, which is then used as the probe line without any
		// check.
		int lineNumber = CtcReportHelper.toInt(attributes.getValue("line"), -1);

		String probeType = attributes.getValue("type");
		// A const_ prefix is removed, so const_if is handled like if.
		probeType = CtcReportHelper.removeConstPrefix(probeType);

		switch (probeType) {
			case "function":
			case "lambda":
			case "return":
				int executionCount = CtcReportHelper.getExecutionCounter1(attributes);
				coverageProbe = new SimpleStatementCoverageProbe(lineNumber, executionCount);
				break;
			case "if":
			case "for":
			case "else_if":
			case "while":
			case "do":
			case "expr_andor":
				int trueExecutionCount = CtcReportHelper.getExecutionCounter1(attributes);
				int falseExecutionCount = CtcReportHelper.getExecutionCounter2(attributes);
				coverageProbe = new DecisionProbe(lineNumber, trueExecutionCount, falseExecutionCount);
				break;
			case "mcdc":
				processMcDcProbe(attributes, lineNumber);
				break;
			default:
				if (probeType.startsWith("multi_cond_")) {
					// Only probes with the prefix multi_cond_ are handled here; any other unknown
					// type adds no probe.
					processMultiConditionProbe(attributes, lineNumber, probeType);
				}
				break;
		}

		if (coverageProbe != null) {
			coverageInfoRetriever.getOrCreateProbeCoverageInfo(currentSourceFileName).addProbe(coverageProbe);

			// One entry per line: a later probe on the same line replaces the earlier one in this
			// lookup.
			coverageProbesByLine.put(coverageProbe.getLine(), coverageProbe);
		}
	}

	/**
	 * Adds configuration to {@link DecisionProbe}
	 */
	private void processMultiConditionProbe(Attributes attributes, int lineNumber, String probeType) {
		DecisionProbe decisionProbe = getDecisionProbe(lineNumber);
		if (decisionProbe != null) {
			// A suffix of exactly t means the true outcome with count1; any other suffix means
			// false with count2.
			boolean decisionValue = "t".equals(StringUtils.stripPrefix(probeType, "multi_cond_"));
			String description = attributes.getValue("descr");
			int executionCount;
			if (decisionValue) {
				executionCount = CtcReportHelper.getExecutionCounter1(attributes);
			} else {
				executionCount = CtcReportHelper.getExecutionCounter2(attributes);
			}
			decisionProbe.addConfiguration(
					new DecisionProbeConfiguration(decisionValue, executionCount, description));
		}
	}

	/**
	 * Adds a {@link McDcCondition} to the corresponding {@link DecisionProbe}
	 */
	private void processMcDcProbe(Attributes attributes, int lineNumber) {
		DecisionProbe decisionProbe = getDecisionProbe(lineNumber);
		if (decisionProbe != null) {
			// A missing or unparsable alarmed attribute counts as 0, so the condition counts as
			// fulfilled.
			boolean fulfilled = CtcReportHelper.toInt(attributes.getValue("alarmed"), 0) == 0;
			String description = attributes.getValue("descr");
			decisionProbe.addCondition(new McDcCondition(fulfilled, description));
		}
	}

	/**
	 * Attempts to retrieve the {@link DecisionProbe} for the given line (Does not create it)
	 */
	private DecisionProbe getDecisionProbe(int lineNumber) {
		CoverageProbeBase decisionProbe = coverageProbesByLine.get(lineNumber);
		// instanceof also rejects null, so lines without a probe are logged and skipped.
		if (!(decisionProbe instanceof DecisionProbe)) {
			LOGGER.error("Expected decision probe for line " + lineNumber + " for " + currentSourceFileName
					+ " > " + methodName + " but was: " + decisionProbe);
			return null;
		}
		return (DecisionProbe) decisionProbe;
	}

	/**
	 * Creates {@link ProbeInfo} from the given {@link Attributes}.
	 */
	private ProbeInfo createProbeInfo(Attributes attributes) throws InvalidCtcCoverageFileException {
		String probeType = attributes.getValue("type");
		probeType = CtcReportHelper.removeConstPrefix(probeType);
		if (CtcReportHelper.isIgnoredProbeType(probeType)) {
			return null;
		}

		EExecutionInfo executedWithTrueValue = CtcReportHelper.getExecutionInfoFromAttribute(attributes, "count1");
		EExecutionInfo executedWithFalseValue = CtcReportHelper.getExecutionInfoFromAttribute(attributes, "count2");

		String message = "For [Report File = %s, Source File Name = %s, Method Name = %s, Probe Type = %s] %s information"
				+ " is not provided.";

		int lineNumber = CtcReportHelper.toInt(attributes.getValue("line"), -1);
		// A missing or non-integer line makes the whole report invalid and throws an exception.
		CtcReportHelper.validateIntegerAttribute(
				String.format(message, coverageReportLocation, currentSourceFileName, methodName, probeType,
						"The line number"), lineNumber);

		int nestingDepth = CtcReportHelper.toInt(attributes.getValue("nesting"), -1);
		CtcReportHelper.validateIntegerAttribute(
				String.format(message, coverageReportLocation, currentSourceFileName, methodName, probeType,
						"The nesting depth"), nestingDepth);

		// A break or return within a case that is reported with a nesting
		// depth incremented by 1 is moved back to the depth of the case.
		if (CtcReportHelper.isReturnOrBreak(probeType) && isCaseWithBreakOrReturn(probeType)
				&& nestingDepth == probeStack.peek().getNestingDepth() + 1) {
			// For example, a break at depth 3 under a case at depth 2 is moved to depth 2, so that
			// it closes the case.
			nestingDepth = nestingDepth - 1;
		}

		return new ProbeInfo(executedWithTrueValue, executedWithFalseValue, lineNumber, nestingDepth, probeType);
	}

	/**
	 * Returns true iff the given probe type is return or break and the top probe info on the stack is either a case
	 * probe type or a default probe type.
	 */
	private boolean isCaseWithBreakOrReturn(String probeType) {
		return CtcReportHelper.isReturnOrBreak(probeType) && CtcReportHelper.isCaseOrCaseDefault(
				probeStack.peek().getType());
	}

	/**
	 * Retrieves the top element in the branch construct stack and checks if it is a branch probe. If it is a branch
	 * probe, then line coverage is calculated and stored for the branch construct.
	 *
	 * @param probeInfo Equivalent probe of the branch probe.
	 */
	private void processBlockEndProbeType(ProbeInfo probeInfo) {
		// Recursion stops when the stack is empty or the top probe is nested less deeply than the
		// end probe.
		if (!probeInStackHasAtLeastSameNestingDepth(probeInfo)) {
			return;
		}

		ProbeInfo stackedProbeInfo = probeStack.pop();
		if (CtcReportHelper.isBranch(stackedProbeInfo.getType())) {
			// Keeps the latest if or ternary at each depth, so that a following else at the same
			// depth can find it.
			branchedProbeInfoWithNestingInformation.put(stackedProbeInfo.getNestingDepth(), stackedProbeInfo);
		}

		ELineCoverage coverage = null;
		// For if and else if the first line contains the condition, so it gets the branch coverage
		if (CtcReportHelper.isIfOrElseIf(stackedProbeInfo.getType())) {
			coverage = CtcReportHelper.determineLineCoverageForLoopAndBranchConstruct(
					stackedProbeInfo.getExecutedWithTrueValue(), stackedProbeInfo.getExecutedWithFalseValue(),
					stackedProbeInfo.getType());
			// The condition line gets the branch result first. processedLines then stops the loop
			// below from overwriting it.
			updateLineCoverage(stackedProbeInfo.getLineNumber(), coverage);
		}

		coverage = determineLineCoverage(stackedProbeInfo);
		// Every line from the opening probe up to the end probe is set, apart from lines already
		// processed.
		for (int i = stackedProbeInfo.getLineNumber(); i <= probeInfo.getLineNumber(); i++) {
			updateLineCoverage(i, coverage);
		}

		// Recursion pops all deeper blocks. For example, a block end at depth 1 closes stacked
		// probes at depths 3, 2 and 1.
		processBlockEndProbeType(probeInfo);
	}

	/**
	 * A check if the {@link #probeStack} has at least {@link ProbeInfo} with the same nesting depth as the given
	 * {@link ProbeInfo} since otherwise the coverage for this file is invalid. This case is given if (nested) blocks
	 * are ignored or functions are covered.
	 */
	private boolean probeInStackHasAtLeastSameNestingDepth(ProbeInfo probeInfo) {
		if (probeStack.isEmpty()) {
			return false;
		}
		// ">=" lets a single end probe close blocks nested deeper than itself.
		return probeStack.peek().getNestingDepth() >= probeInfo.getNestingDepth();
	}

	/**
	 * Finds correct branch probe and calculates line coverage for else construct.
	 */
	private ELineCoverage determineLinecoverageForElseConstruct(ProbeInfo stackedProbeInfo) {

		ProbeInfo branchedProbeInfo = branchedProbeInfoWithNestingInformation.get(stackedProbeInfo.getNestingDepth());
		if (branchedProbeInfo == null) {
			LOGGER.info(String.format("Missing branch probe for 'if' statement for %s in %s. This can happen due to "
					+ "skipped 'if' part. Coverage will be missing.", stackedProbeInfo, currentSourceFileName));
			return ELineCoverage.NOT_COVERED;
		}

		// The else ran only if its if was evaluated as false at least once.
		if (branchedProbeInfo.getExecutedWithFalseValue() == EExecutionInfo.EXECUTED) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/**
	 * Returns true iff {@link #probeStack} is not empty and the given probe type ends a block.
	 */
	private boolean isBlockEndProbeType(String probeType) {
		// If the stack is empty then it is the end of a function. We don't
		// need to process this since we add coverage when we encounter the
		// function start probe (anything else can be ignored).
		if (probeStack.isEmpty()) {
			return false;
		}

		return "block_end".equalsIgnoreCase(probeType) || isCaseWithBreakOrReturn(probeType)
				|| probeType.startsWith("function_end") || probeType.equals("lambda_end")
				|| probeType.equals("lambda_end_nr");
	}

	/**
	 * Updates line coverage information for the specified line. If a line coverage is already be available then it is
	 * not overwritten.
	 */
	private void updateLineCoverage(int line, ELineCoverage coverage) {

		CCSMAssert.isNotNull(coverage, String.format("The line coverage information [%s] must not be null.", coverage));
		// The first coverage stored for a line wins. Processing order therefore decides the
		// result, e.g. inner blocks close before outer ones.
		if (processedLines.contains(line)) {
			return;
		}
		currentLineCoverage.addLineCoverage(line, coverage);
		processedLines.add(line);
	}

	/**
	 * Calculates line coverage information for the given {@link ProbeInfo}.
	 *
	 * @return Line coverage information.
	 */
	private ELineCoverage determineLineCoverage(ProbeInfo stackedProbeInfo) {
		String probeType = stackedProbeInfo.getType();

		if (CtcReportHelper.isElse(probeType)) {
			return determineLinecoverageForElseConstruct(stackedProbeInfo);
		} else if (CtcReportHelper.isTernary(probeType)) {
			return CtcReportHelper.determineLineCoverageForLoopAndBranchConstruct(
					stackedProbeInfo.getExecutedWithTrueValue(), stackedProbeInfo.getExecutedWithFalseValue(),
					probeType);
		}
		EExecutionInfo executedWithTrueValue = stackedProbeInfo.getExecutedWithTrueValue();
		// Both EXECUTED and NA count as fully covered here.
		if (executedWithTrueValue == EExecutionInfo.NOT_EXECUTED) {
			return ELineCoverage.NOT_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}
}
