package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Helpers shared by the taint analysis: method identifiers, locations of statements and names of
 * sources and sinks.
 */
public class TaintAnalysisUtils {

	/**
	 * JVM system property that switches on detailed (debug) logging of the taint analysis steps.
	 */
	private static final String DETAILED_LOGGING_CONFIG_OPTION = "com.melnevo.taint-analysis.detailedLogging";

	/** Separates the uniform path from the method name in a method identifier. */
	private static final char METHOD_IDENTIFIER_SEPARATOR = '#';

	private TaintAnalysisUtils() {
		// static helpers only
	}

	/** Returns whether detailed logging of the taint analysis is enabled. */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		// Boolean.getBoolean is true only if the property is set to "true", ignoring case. An
		// unset property means off.
		return Boolean.getBoolean(DETAILED_LOGGING_CONFIG_OPTION);
	}

	/**
	 * Builds the identifier of a method from the uniform path of its file and its (class and)
	 * method name, e.g. "src/zprog.abap#cl_a.run". The method name is lower-cased, since ABAP names
	 * are case-insensitive and calls are resolved by lower-cased names.
	 */
	public static String buildMethodIdentifier(String uniformPath, String classAndMethodName) {
		// Only the method name is lower-cased; the uniform path keeps its case.
		return uniformPath + METHOD_IDENTIFIER_SEPARATOR + classAndMethodName.toLowerCase();
	}

	/**
	 * Returns the uniform path of a method identifier built by
	 * {@link #buildMethodIdentifier(String, String)}.
	 */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		// The last separator is used, so a '#' inside the uniform path stays in the result, e.g.
		// "a#b.abap#cl.run" gives "a#b.abap". This holds as long as method names contain no '#'.
		int separatorIndex = methodIdentifier.lastIndexOf(METHOD_IDENTIFIER_SEPARATOR);
		CCSMAssert.isTrue(separatorIndex >= 0, "Not a method identifier: " + methodIdentifier);
		return methodIdentifier.substring(0, separatorIndex);
	}

	/**
	 * Creates the location spanning the given (non-empty) tokens of the element. Token offsets are
	 * filtered offsets; they are mapped back to the raw text before the lines are computed.
	 */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The location spans from the first to the last token, so an empty list has no span.
		CCSMAssert.isFalse(tokens.isEmpty(), "Cannot create a location for empty tokens");
		// Offsets are mapped to the raw text first. Lines computed from filtered offsets would be
		// wrong wherever the filter removed text.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(CollectionUtils.getLast(tokens).getEndOffset());
		int rawStartLine = rawLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = rawLineOffsetConverter.getLine(rawEndOffset);
		return new TextRegionLocation(element.getUniformPath(), element.getUniformPath(), rawStartOffset, rawEndOffset,
				rawStartLine, rawEndLine);
	}

	/**
	 * Returns the reference name of a source or sink: the tainted variable and the position of the
	 * token marking the source or sink, so sources and sinks of different statements differ.
	 */
	public static String getReferenceNameForSourceOrSink(IToken referenceToken, String taintedVariableName) {
		return taintedVariableName + "@" + referenceToken.getLineNumber() + ":" + referenceToken.getOffset();
	}

	/**
	 * Returns whether the reference is a field or the value of a field after a method call. Both
	 * stand for the same global variable and can be joined.
	 */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		if (reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
			return true;
		}
		// A value returned from a call counts only if it is returned for a field.
		return reference.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_RETURN
				&& ((MethodCallReturnValueReference) reference).getReturnValueType() == EReturnParameterType.FIELD;
	}
}
