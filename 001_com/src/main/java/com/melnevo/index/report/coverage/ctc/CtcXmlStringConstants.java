package com.melnevo.index.report.coverage.ctc;

/** Constants for XML element and attribute names of CTC coverage XML files. */
class CtcXmlStringConstants {

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a line
	 * directive.
	 */
	public static final String LINE_DIRECTIVE_PROBE_TYPE = "line_directive";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a do-while
	 * statement.
	 */
	public static final String DO_WHILE_PROBE_TYPE = "do";
	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for an MC/DC
	 * expression.
	 */
	public static final String EXPR_ANDOR_PROBE_TYPE = "expr_andor";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a
	 * default case statement.
	 */
	public static final String CASE_DEFAULT_PROBE_TYPE = "default";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for an if
	 * statement.
	 */
	public static final String IF_PROBE_TYPE = "if";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a case
	 * statement.
	 */
	public static final String CASE_PROBE_TYPE = "case";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a while
	 * statement.
	 */
	public static final String WHILE_PROBE_TYPE = "while";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a for
	 * statement.
	 */
	public static final String FOR_PROBE_TYPE = "for";

	/** Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a goto. */
	public static final String GOTO_PROBE_TYPE = "goto";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a label.
	 */
	public static final String LABEL_PROBE_TYPE = "label";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a return.
	 */
	public static final String RETURN_PROBE_TYPE = "return";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a continue.
	 */
	public static final String CONTINUE_PROBE_TYPE = "continue";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a
	 * multi_cond_ statement prefix.
	 */
	public static final String MULTI_COND_PROBE_TYPE_PREFIX = "multi_cond_";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for an expr_
	 * statement prefix.
	 */
	public static final String EXPR_PROBE_TYPE_PREFIX = "expr_";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a const_
	 * statement prefix.
	 */
	public static final String CONST_PROBE_TYPE_PREFIX = "const_";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for a function
	 * end statement prefix.
	 */
	public static final String FUNCTION_END_PROBE_TYPE_PREFIX = "function_end";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for the end of
	 * a lambda.
	 */
	public static final String LAMBDA_END_PROBE_TYPE = "lambda_end";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} for the end of
	 * a lambda, variant "nr".
	 */
	public static final String LAMBDA_END_NR_PROBE_TYPE = "lambda_end_nr";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a switch of the source file inside a function.
	 */
	public static final String SWITCH_SOURCE_PROBE_TYPE = "linedir_in_function";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a top level switch of the source file (outside of a function).
	 */
	public static final String TOP_LEVEL_SWITCH_SOURCE_PROBE_TYPE = "linedir";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a break statement.
	 */
	public static final String BREAK_PROBE_TYPE = "break";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a throw statement.
	 */
	public static final String THROW_PROBE_TYPE = "throw";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to the end of a block.
	 */
	public static final String BLOCK_END_PROBE_TYPE = "block_end";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to an else.
	 */
	public static final String ELSE_PROBE_TYPE = "else";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a else if.
	 */
	public static final String ELSE_IF_PROBE_TYPE = "else_if";

	/**
	 * Value of the "type" attribute of a {@link #PROBE_ELEMENT} corresponding
	 * to a ternary expression.
	 */
	public static final String TERNARY_PROBE_TYPE = "ternary";

	/** Marker for a value that is not set. */
	public static final int VALUE_NOT_SET = -1;

	/** Name of the "type" attribute of a {@link #PROBE_ELEMENT}. */
	public static final String TYPE_ATTRIBUTE = "type";

	/** Name of the "line" attribute. */
	public static final String LINE_ATTRIBUTE = "line";

	/** Name of the "count1" attribute. */
	public static final String COUNT1_ATTRIBUTE = "count1";

	/** Name of the "count2" attribute. */
	public static final String COUNT2_ATTRIBUTE = "count2";

	/** Name of the "name" attribute. */
	public static final String NAME_ATTRIBUTE = "name";

	/** Name of the "nesting" attribute. */
	public static final String NESTING_ATTRIBUTE = "nesting";

	/** Name of probe elements. */
	public static final String PROBE_ELEMENT = "probe";

	/** Name of file elements. */
	public static final String FILE_ELEMENT = "file";

	/** Name of function elements. */
	public static final String FUNCTION_ELEMENT = "function";

	/** Name of lambda elements. */
	public static final String LAMBDA_ELEMENT = "lambda";

	/** Name of the mcdc attribute. */
	public static final String MCDC_ATTRIBUTE = "mcdc";

	/** Name of the description attribute. */
	public static final String DESCRIPTION_ATTRIBUTE = "descr";

}
