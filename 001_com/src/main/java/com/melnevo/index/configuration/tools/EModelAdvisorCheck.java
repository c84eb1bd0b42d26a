/*
 * Maps the check titles found in a MATLAB Model Advisor report to enum constants, each of which
 * stores its exact title. getCheck resolves a title by scanning the constants in declaration order
 * and falls back to the unsupported-check constant when nothing matches. One metrics check is only
 * recognised while its feature toggle is on; otherwise it also resolves to that fallback. getName
 * hands the stored title back for mapping to findings, and getGroup puts the fallback constant in
 * its own group and every other constant in one shared group.
 */
package com.melnevo.index.configuration.tools;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/** An enumeration of all checks(configuration items) of MATLAB's Model Advisor. */
public enum EModelAdvisorCheck {

	/**
	 * Each constant's string must equal the check title in the Model Advisor report exactly.
	 * getCheck compares with a case-sensitive equals, so any change in spelling, spacing or
	 * punctuation sends that check to MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.
	 */
	IDENTIFY_UNCONNECTED_LINES_INPUT_PORTS_AND_OUTPUT_PORTS(
			"Identify unconnected lines, input ports, and output ports"),
	CHECK_ROOT_MODEL_INPORT_BLOCK_SPECIFICATIONS("Check root model Inport block specifications"),
	CHECK_FOR_PARAMETER_TUNABILITY_INFORMATION_IGNORED_FOR_REFERENCED_MODELS(
			"Check for parameter tunability information ignored for referenced models"),
	CHECK_FOR_OPTIMAL_BUS_VIRTUALITY("Check for optimal bus virtuality"),
	/**
	 * The parentheses belong to the title string, so a report title written without "()" would not
	 * match this constant and would land in the fallback.
	 */
	CHECK_FOR_CALLS_TO_SLDATATYPEANDSCALE("Check for calls to slDataTypeAndScale()"),
	CHECK_FOR_DISCRETE_TIME_INTEGRATOR_BLOCKS_WITH_INITIAL_CONDITION_UNCERTAINTY(
			"Check for Discrete-Time Integrator blocks with initial condition uncertainty"),
	IDENTIFY_DISABLED_LIBRARY_LINKS("Identify disabled library links"),
	IDENTIFY_UNRESOLVED_LIBRARY_LINKS("Identify unresolved library links"),
	IDENTIFY_MODEL_REFERENCE_VARIANTS_AND_VARIANT_SUBSYSTEMS_THAT_OVERRIDE_VARIANT_CHOICE(
			"Identify model reference variants and variant subsystems that override variant choice"),
	CHECK_USAGE_OF_FUNCTION_CALL_CONNECTIONS("Check usage of function-call connections"),
	CHECK_MODEL_FOR_FOREIGN_CHARACTERS("Check model for foreign characters"),
	CHECK_BUS_USAGE("Check bus usage"),
	CHECK_FOR_POTENTIALLY_DELAYED_FUNCTION_CALL_BLOCK_RETURN_VALUES(
			"Check for potentially delayed function-call block return values"),
	CHECK_USAGE_OF_MERGE_BLOCKS("Check usage of Merge blocks"),
	CHECK_USAGE_OF_OUTPORT_BLOCKS("Check usage of Outport blocks"),
	CHECK_USAGE_OF_DISCRETE_TIME_INTEGRATOR_BLOCKS("Check usage of Discrete-Time Integrator blocks"),
	IDENTIFY_UNIT_MISMATCHES_IN_THE_MODEL("Identify unit mismatches in the model"),
	IDENTIFY_AUTOMATIC_UNIT_CONVERSIONS_IN_THE_MODEL("Identify automatic unit conversions in the model"),
	IDENTIFY_DISALLOWED_UNIT_SYSTEMS_IN_THE_MODEL("Identify disallowed unit systems in the model"),
	IDENTIFY_UNDEFINED_UNITS_IN_THE_MODEL("Identify undefined units in the model"),
	CHECK_SOLVER_FOR_CODE_GENERATION("Check solver for code generation"),
	CHECK_FOR_BLOCKS_NOT_SUPPORTED_BY_CODE_GENERATION("Check for blocks not supported by code generation"),
	CHECK_FOR_MODEL_REFERENCE_CONFIGURATION_MISMATCH("Check for model reference configuration mismatch"),
	CHECK_CODE_GENERATION_IDENTIFIER_FORMATS_USED_FOR_MODEL_REFERENCE(
			"Check code generation identifier formats used for model reference"),
	CHECK_SAMPLE_TIMES_AND_TASKING_MODE("Check sample times and tasking mode"),
	CHECK_FOR_BLOCKS_THAT_HAVE_CONSTRAINTS_ON_TUNABLE_PARAMETERS(
			"Check for blocks that have constraints on tunable parameters"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SOLVERS("Check safety-related diagnostic settings for solvers"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SAMPLE_TIME(
			"Check safety-related diagnostic settings for sample time"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_DATA_USED_FOR_DEBUGGING(
			"Check safety-related diagnostic settings for data used for debugging"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_TYPE_CONVERSIONS(
			"Check safety-related diagnostic settings for type conversions"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_BUS_CONNECTIVITY(
			"Check safety-related diagnostic settings for bus connectivity"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_THAT_APPLY_TO_FUNCTION_CALL_CONNECTIVITY(
			"Check safety-related diagnostic settings that apply to function-call connectivity"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_COMPATIBILITY("Check safety-related diagnostic settings for compatibility"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_MODEL_REFERENCING("Check safety-related diagnostic settings for model referencing"),
	CHECK_SAFETY_RELATED_MODEL_REFERENCING_SETTINGS("Check safety-related model referencing settings"),
	CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SAVING("Check safety-related diagnostic settings for saving"),
	CHECK_STATE_MACHINE_TYPE_OF_STATEFLOW_CHARTS("Check state machine type of Stateflow charts"),
	CHECK_STATEFLOW_CHARTS_FOR_ORDERING_OF_STATES_AND_TRANSITIONS(
			"Check Stateflow charts for ordering of states and transitions"),
	CHECK_STATEFLOW_DEBUGGING_OPTIONS("Check Stateflow debugging options"),
	CHECK_USAGE_OF_LOOKUP_TABLE_BLOCKS("Check usage of lookup table blocks"),
	CHECK_FOR_MATLAB_FUNCTION_INTERFACES_WITH_INHERITED_PROPERTIES(
			"Check for MATLAB Function interfaces with inherited properties"),
	CHECK_MATLAB_FUNCTION_METRICS("Check MATLAB Function metrics"),
	CHECK_MATLAB_CODE_FOR_GLOBAL_VARIABLES("Check MATLAB code for global variables"),
	CHECK_FOR_INCONSISTENT_VECTOR_INDEXING_METHODS("Check for inconsistent vector indexing methods"),
	CHECK_FOR_BLOCKS_NOT_RECOMMENDED_FOR_C_C_PRODUCTION_CODE_DEPLOYMENT(
			"Check for blocks not recommended for C/C++ production code deployment"),
	CHECK_STATEFLOW_CHARTS_FOR_UNIQUELY_DEFINED_DATA_OBJECTS("Check Stateflow charts for uniquely defined data objects"),
	CHECK_USAGE_OF_SIGNAL_ROUTING_BLOCKS("Check usage of Signal Routing blocks"),
	CHECK_USAGE_OF_LOGIC_AND_BIT_OPERATIONS_BLOCKS("Check usage of Logic and Bit Operations blocks"),
	CHECK_USAGE_OF_PORTS_AND_SUBSYSTEMS_BLOCKS("Check usage of Ports and Subsystems blocks"),
	CHECK_MODEL_OBJECT_NAMES("Check model object names"),
	DISPLAY_MODEL_VERSION_INFORMATION("Display model version information"),
	DISPLAY_MODEL_METRICS_AND_COMPLEXITY_REPORT("Display model metrics and complexity report"),
	CHECK_FOR_UNCONNECTED_OBJECTS("Check for unconnected objects"),
	CHECK_FOR_ROOT_INPORTS_WITH_MISSING_PROPERTIES("Check for root Inports with missing properties"),
	CHECK_USAGE_OF_STATEFLOW_CONSTRUCTS("Check usage of Stateflow constructs"),
	CHECK_FOR_PROHIBITED_BLOCKS_IN_DISCRETE_CONTROLLERS("Check for prohibited blocks in discrete controllers"),
	CHECK_FOR_PROHIBITED_SINK_BLOCKS("Check for prohibited sink blocks"),
	CHECK_PORT_BLOCK_NAMES("Check port block names"),
	CHECK_CHARACTER_USAGE_IN_BLOCK_NAMES("Check character usage in block names"),
	CHECK_FONT_FORMATTING("Check font formatting"),
	CHECK_TRANSITION_ORIENTATIONS_IN_FLOW_CHARTS("Check transition orientations in flow charts"),
	CHECK_DEFAULT_TRANSITION_PLACEMENT_IN_STATEFLOW_CHARTS("Check default transition placement in Stateflow charts"),
	CHECK_ENTRY_FORMATTING_IN_STATE_BLOCKS_IN_STATEFLOW_CHARTS("Check entry formatting in State blocks in Stateflow charts"),
	CHECK_RETURN_VALUE_ASSIGNMENTS_OF_GRAPHICAL_FUNCTIONS_IN_STATEFLOW_CHARTS(
			"Check return value assignments of graphical functions in Stateflow charts"),
	CHECK_USAGE_OF_RETURN_VALUES_FROM_A_GRAPHICAL_FUNCTION_IN_STATEFLOW_CHARTS(
			"Check usage of return values from a graphical function in Stateflow charts"),
	CHECK_FOR_POINTERS_IN_STATEFLOW_CHARTS("Check for pointers in Stateflow charts"),
	CHECK_FOR_EVENT_BROADCASTS_IN_STATEFLOW_CHARTS("Check for event broadcasts in Stateflow charts"),
	CHECK_TRANSITION_ACTIONS_IN_STATEFLOW_CHARTS("Check transition actions in Stateflow charts"),
	CHECK_FOR_MATLAB_EXPRESSIONS_IN_STATEFLOW_CHARTS("Check for MATLAB expressions in Stateflow charts"),
	CHECK_INPUT_AND_OUTPUT_SETTINGS_OF_MATLAB_FUNCTIONS("Check input and output settings of MATLAB Functions"),
	CHECK_FILE_NAMES("Check file names"),
	CHECK_FOR_UNCONNECTED_PORTS_AND_SIGNAL_LINES("Check for unconnected ports and signal lines"),
	CHECK_POSITION_OF_TRIGGER_AND_ENABLE_BLOCKS("Check position of Trigger and Enable blocks"),
	CHECK_STATEFLOW_DATA_OBJECTS_WITH_LOCAL_SCOPE("Check Stateflow data objects with local scope"),
	CHECK_FOR_STRONG_DATA_TYPING_WITH_SIMULINK_I_O("Check for Strong Data Typing with Simulink I/O"),
	CHECK_USAGE_OF_EXCLUSIVE_AND_DEFAULT_STATES_IN_STATE_MACHINES(
			"Check usage of exclusive and default states in state machines"),
	/**
	 * The constant identifier drops the parentheses and the period, but the title keeps them.
	 * Matching is done on the title alone, so identifier spelling never affects lookup.
	 */
	CHECK_IMPLEMENT_LOGIC_SIGNALS_AS_BOOLEAN_DATA_VS_DOUBLE("Check Implement logic signals as Boolean data (vs. double)"),
	CHECK_MODEL_DIAGNOSTIC_PARAMETERS("Check model diagnostic parameters"),
	CHECK_DISPLAY_FOR_PORT_BLOCKS("Check display for port blocks"),
	CHECK_CHARACTER_USAGE_IN_SIGNAL_LABELS("Check character usage in signal labels"),
	CHECK_TRIGGER_AND_ENABLE_BLOCK_NAMES("Check Trigger and Enable block names"),
	CHECK_VISIBILITY_OF_BLOCK_PORT_NAMES("Check visibility of block port names"),
	CHECK_FOR_BITWISE_OPERATIONS_IN_STATEFLOW_CHARTS("Check for bitwise operations in Stateflow charts"),
	CHECK_FOR_COMPARISON_OPERATIONS_IN_STATEFLOW_CHARTS("Check for comparison operations in Stateflow charts"),
	CHECK_FOR_UNARY_MINUS_OPERATIONS_ON_UNSIGNED_INTEGERS_IN_STATEFLOW_CHARTS(
			"Check for unary minus operations on unsigned integers in Stateflow charts"),
	CHECK_FOR_EQUALITY_OPERATIONS_BETWEEN_FLOATING_POINT_EXPRESSIONS_IN_STATEFLOW_CHARTS(
			"Check for equality operations between floating-point expressions in Stateflow charts"),
	CHECK_USAGE_OF_BUSES_AND_MUX_BLOCKS("Check usage of buses and Mux blocks"),
	CHECK_SCOPE_OF_FROM_AND_GOTO_BLOCKS("Check scope of From and Goto blocks"),
	/**
	 * These titles use capitalised words, unlike most of the entries above. That casing must stay
	 * as written because lookup is case-sensitive.
	 */
	DETECT_DEAD_LOGIC("Detect Dead Logic"),
	DETECT_INTEGER_OVERFLOW("Detect Integer Overflow"),
	DETECT_DIVISION_BY_ZERO("Detect Division By Zero"),
	DETECT_OUT_OF_BOUND_ARRAY_ACCESS("Detect Out Of Bound Array Access"),
	DETECT_VIOLATION_OF_SPECIFIED_INTERMEDIATE_MINIMUM_AND_MAXIMUM_VALUES(
			"Detect Violation of Specified Intermediate Minimum and Maximum Values"),

	CHECK_COMPATIBILITY_WITH_SIMULINK_DESIGN_VERIFIER("Check compatibility with Simulink Design Verifier"),
	/**
	 * This is the only constant that getCheck can refuse even on an exact title match. It is
	 * returned only while ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM is enabled.
	 */
	NORDEX_MODEL_METRICS("Nordex Model Metrics"),
	BANNED_BLOCKS("Banned Blocks"),
	BAN_NONVIRTUAL_BUS("Ban Nonvirtual Bus"),
	ONE_BASED_VECTOR_INDEXING("One-based Vector Indexing"),
	/**
	 * New checks belong above the fallback constant. Declaration order is the order getCheck scans
	 * in, so a constant placed here wins over any later constant that has the same title.
	 */
	CHECK_FOLDER_NAMES("Check folder names"),

	// Entry for checks that aren't supported by the parser
	MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK("Checks not supported by Melnevo's Model Advisor report parser");

	/**
	 * Holds the Model Advisor title, which is different from the inherited Enum.name(). For
	 * example, CHECK_BUS_USAGE.name() yields "CHECK_BUS_USAGE", while getName() yields "Check bus
	 * usage". It is assigned only by the constructor.
	 */
	private String name;

	/**
	 * Each constant passes its report title here. The fallback constant passes a descriptive text
	 * that is not expected to appear as a real check title.
	 */
	private EModelAdvisorCheck(String name) {
		this.name = name;
	}

	/**
	 * Returns the matching check for the given name, or {@link
	 * EModelAdvisorCheck#MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK} if none
	 * matches.
	 */
	public static EModelAdvisorCheck getCheck(String name) {
		// This guard has to run before the loop, because the loop would otherwise find the metrics
		// constant by its title and return it. With the toggle off, each such call logs a warning
		// and returns the fallback. A null name makes equals return false here, skips the guard
		// and, through the loop, ends in the fallback too.
		if (NORDEX_MODEL_METRICS.name.equals(name) && !EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM
				.isEnabled()) {
			LogManager.getLogger().warn("Categorizing \"" + NORDEX_MODEL_METRICS.getName()
					+ "\" as unsupported since the corresponding feature toggle is not enabled.");
			return MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK;
		}
		// This is a linear scan over every constant on each call, using the same case-sensitive
		// equals as the guard. For example, "Check bus usage" returns CHECK_BUS_USAGE, while
		// "check bus usage" finds no match. If two constants ever shared a title, the one declared
		// first would be returned.
		for (EModelAdvisorCheck check : EModelAdvisorCheck.values()) {
			if (check.name.equals(name)) {
				return check;
			}
		}
		// This line is reached for null, empty or unknown titles. Passing the fallback constant's
		// own title stops inside the loop instead, but it yields the same constant.
		return EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK;
	}

	/**
	 * Returns the name used by the Model Advisor for this check. Can be used
	 * for mapping the Model Advisor checks to Melnevo's findings.
	 */
	public String getName() {
		// Returns the report title, not the identifier, so callers that compare with report text
		// must use this rather than name().
		return name;
	}

	/** Returns the finding group under which this finding type is categorized. */
	public String getGroup() {
		// Identity comparison is enough because enum constants are singletons. Only the fallback
		// gets the separate group; the toggle-guarded metrics constant still reports "Model
		// Advisor Checks".
		if (this == MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
			return "Unsupported Model Advisor Checks";
		}
		return "Model Advisor Checks";
	}
}
