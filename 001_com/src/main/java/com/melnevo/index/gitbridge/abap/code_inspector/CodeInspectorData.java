package com.melnevo.index.gitbridge.abap.code_inspector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorMessageType;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorTestType;

/**
 * Holds the values of the elements of type {@link ECodeInspectorResultFields} in
 * the CI_RESULTS_&lt;n> exports.
 */
public class CodeInspectorData {

	/** Constant value used in the export of the Code Inspector results */
	private static final String INSPECID_PROPERTY = "INSPECID";
	/** Constant value used in the export of the Code Inspector results */
	private static final String INSPECVERS_PROPERTY = "INSPECVERS";
	/** Constant value used in the export of the Code Inspector results */
	private static final String CIUSER_PROPERTY = "CIUSER";
	/** Constant value used in the export of the Code Inspector results */
	private static final String OBJTYPE_PROPERTY = "OBJTYPE";
	/** Constant value used in the export of the Code Inspector results */
	private static final String OBJNAME_PROPERTY = "OBJNAME";
	/** Constant value used in the export of the Code Inspector results */
	private static final String TEST_PROPERTY = "TEST";
	/** Constant value used in the export of the Code Inspector results */
	private static final String ERRCNT_PROPERTY = "ERRCNT";
	/** Constant value used in the export of the Code Inspector results */
	private static final String CONSECCNT_PROPERTY = "CONSECCNT";
	/** Constant value used in the export of the Code Inspector results */
	private static final String SOBJNAME_PROPERTY = "SOBJNAME";
	/** Constant value used in the export of the Code Inspector results */
	private static final String SOBJTYPE_PROPERTY = "SOBJTYPE";
	/** Constant value used in the export of the Code Inspector results */
	private static final String LINE_PROPERTY = "LINE";
	/** Constant value used in the export of the Code Inspector results */
	private static final String COL_PROPERTY = "COL";
	/** Constant value used in the export of the Code Inspector results */
	private static final String KIND_PROPERTY = "KIND";
	/** Constant value used in the export of the Code Inspector results */
	private static final String CODE_PROPERTY = "CODE";
	/** Constant value used in the export of the Code Inspector results */
	private static final String PARAM1_PROPERTY = "PARAM1";
	/** Constant value used in the export of the Code Inspector results */
	private static final String PARAM2_PROPERTY = "PARAM2";
	/** Constant value used in the export of the Code Inspector results */
	private static final String PARAM3_PROPERTY = "PARAM3";
	/** Constant value used in the export of the Code Inspector results */
	private static final String TEXT_PROPERTY = "TEXT";
	/** Constant value used in the export of the Code Inspector results */
	private static final String PARAM4_PROPERTY = "PARAM4";

	/**
	 * Each field carries the same JSON name as its constructor parameter, so a results file
	 * written from these objects can be read back through the constructor, which rebuilds the
	 * derived fields.
	 */
	private final @JsonProperty(INSPECID_PROPERTY) String elementId;
	private final @JsonProperty(INSPECVERS_PROPERTY) String elementVersion;
	private final @JsonProperty(CIUSER_PROPERTY) String responsibleUser;
	private final @JsonProperty(OBJTYPE_PROPERTY) String objectType;
	private final @JsonProperty(OBJNAME_PROPERTY) String objectName;
	// The test type (name of object set (ATC) or Code Inspector)
	private final @JsonProperty(TEST_PROPERTY) String objectTypeName;
	private final @JsonProperty(ERRCNT_PROPERTY) int cumulativeErrorCounter;
	private final @JsonProperty(CONSECCNT_PROPERTY) int consecutiveLongMessageCounter;
	private final @JsonProperty(SOBJNAME_PROPERTY) String sObjectName;
	private final @JsonProperty(SOBJTYPE_PROPERTY) String sObjectType;
	private final @JsonProperty(LINE_PROPERTY) int lineNumber;
	private final @JsonProperty(COL_PROPERTY) int columnNumber;
	private final @JsonProperty(KIND_PROPERTY) String messageType;
	private final @JsonProperty(CODE_PROPERTY) String messageId;
	private final @JsonProperty(PARAM1_PROPERTY) String param1;
	private final @JsonProperty(PARAM2_PROPERTY) String param2;
	private final @JsonProperty(PARAM3_PROPERTY) String param3;
	private final @JsonProperty(PARAM4_PROPERTY) String param4;
	private final @JsonProperty(TEXT_PROPERTY) String messageText;

	/**
	 * Type of the test.
	 * 
	 * @see ECodeInspectorTestType#valueOfOrUnkown(String)
	 */
	private final @JsonProperty("testType") ECodeInspectorTestType testType;

	/**
	 * The finding type id this finding belongs to.
	 * 
	 * @see CodeInspectorUtils#buildRuleId
	 */
	private final @JsonProperty("findingTypeId") String findingTypeId;

	/**
	 * Meaningful a text for this finding
	 * 
	 * @see CodeInspectorUtils#buildFindingsMessage
	 */
	private final @JsonProperty("message") String message;

	/**
	 * The line number relative to the ABAP file with this issue, including the
	 * offset of a method include.
	 */
	private @JsonProperty("startLine") int startLine;

	/**
	 * Creates a new findings object from the parameters
	 */
	@JsonCreator
	public CodeInspectorData(@JsonProperty(INSPECID_PROPERTY) String inspecid,
			@JsonProperty(INSPECVERS_PROPERTY) String inspecvers, @JsonProperty(CIUSER_PROPERTY) String ciuser,
			@JsonProperty(OBJTYPE_PROPERTY) String objtype, @JsonProperty(OBJNAME_PROPERTY) String objname,
			@JsonProperty(TEST_PROPERTY) String test, @JsonProperty(ERRCNT_PROPERTY) int errcnt,
			@JsonProperty(CONSECCNT_PROPERTY) int conseccnt, @JsonProperty(SOBJNAME_PROPERTY) String sobjname,
			@JsonProperty(SOBJTYPE_PROPERTY) String sobjtype, @JsonProperty(LINE_PROPERTY) int line,
			@JsonProperty(COL_PROPERTY) int col, @JsonProperty(KIND_PROPERTY) String kind,
			@JsonProperty(CODE_PROPERTY) String code, @JsonProperty(PARAM1_PROPERTY) String param1,
			@JsonProperty(PARAM2_PROPERTY) String param2, @JsonProperty(PARAM3_PROPERTY) String param3,
			@JsonProperty(PARAM4_PROPERTY) String param4, @JsonProperty(TEXT_PROPERTY) String text) {
		// These fields keep the raw export values unchanged; the derived values below are computed
		// from them.
		elementId = inspecid;
		elementVersion = inspecvers;
		responsibleUser = ciuser;
		objectType = objtype;
		objectName = objname;
		objectTypeName = test;
		cumulativeErrorCounter = errcnt;
		consecutiveLongMessageCounter = conseccnt;
		sObjectName = sobjname;
		sObjectType = sobjtype;
		lineNumber = line;
		columnNumber = col;
		messageType = kind;
		messageId = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		messageText = text;

		// Starts equal to the exported line; addElementOffset later shifts it for method includes.
		// Sorting and the written JSON use startLine, so it must be set before any offset is
		// applied.
		startLine = lineNumber;
		// The test type must be resolved before message and findingTypeId, since both derived
		// values are built from it. An unrecognised TEST value still yields a type instead of
		// failing here.
		testType = ECodeInspectorTestType.valueOfOrUnkown(objectTypeName);
		message = CodeInspectorUtils.buildFindingsMessage(testType, code, text, param1, param2, param3, param4);
		// ECodeInspectorMessageType.valueOf throws IllegalArgumentException when KIND is null or
		// matches no constant, so one bad row aborts construction of the whole record.
		findingTypeId = CodeInspectorUtils.buildRuleId(testType, test, code,
				ECodeInspectorMessageType.valueOf(messageType));
	}

	/**
	 * Adds an element offset to the line number (if this issue is from a
	 * method include)
	 */
	public void addElementOffset(int offset) {
		// The offset is always added to the original lineNumber, never to the current startLine,
		// so repeated calls replace the shift instead of adding up. For example, line 5 with
		// offset 120 gives startLine 125, and calling it again with 120 still gives 125.
		startLine = lineNumber + offset;
	}

	/**
	 * The internal Code Inspector finding id
	 */
	public String getElementId() {
		return elementId;
	}

	/**
	 * The internal Code Inspector finding version
	 */
	public String getElementVersion() {
		return elementVersion;
	}

	/**
	 * The user that is responsible to check this finding. Might be left blank.
	 */
	public String getResponsibleUser() {
		return responsibleUser;
	}

	/**
	 * The type (four character long code) of the element this finding references
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * The name of the element this finding references
	 */
	public String getObjectName() {
		return objectName;
	}

	/**
	 * The name of the SAP object set
	 */
	public String getObjectTypeName() {
		return objectTypeName;
	}

	/**
	 * The cumulative error counter
	 */
	public int getCumulativeErrorCounter() {
		return cumulativeErrorCounter;
	}

	/**
	 * The maximum number of consecutive issues (only set for long messages)
	 */
	public int getConsecutiveLongMessageCounter() {
		return consecutiveLongMessageCounter;
	}

	/**
	 * The name of the sub-element (if this finding explicitly refers to a
	 * sub-element)
	 */
	public String getsObjectName() {
		return sObjectName;
	}

	/**
	 * The type of the sub-element (if this issues explicitly reffers to a
	 * sub-element)
	 */
	public String getsObjectType() {
		return sObjectType;
	}

	/**
	 * Line in the source file
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Column in the source file
	 */
	public int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * The type of this finding
	 * 
	 * @see ECodeInspectorMessageType
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * The id of this finding
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Additional information 1
	 */
	public String getParam1() {
		return param1;
	}

	/**
	 * Additional information 2
	 */
	public String getParam2() {
		return param2;
	}

	/**
	 * Additional information 3
	 */
	public String getParam3() {
		return param3;
	}

	/**
	 * Additional information 4
	 */
	public String getParam4() {
		return param4;
	}

	/**
	 * The message text of this finding
	 */
	public String getMessageText() {
		return messageText;
	}

	/**
	 * Derived from the TEST column when the object is constructed; it is never read from JSON
	 * directly.
	 */
	public ECodeInspectorTestType getTestType() {
		return testType;
	}

	public String getFindingTypeId() {
		return findingTypeId;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Exported line plus any method include offset; this is the line used for ordering and output.
	 */
	public int getStartLine() {
		return startLine;
	}

	/**
	 * Returns true if this is a finding from an extended check that failed during
	 * execution. In this case the line number this finding references is likely
	 * wrong.
	 */
	public boolean isFailedExecutionOfExtendedCheck() {
		// Only extended checks count; a message code from the failure set under any other test
		// type does not mark the finding as a failed execution.
		if (!testType.isExtendedCheck()) {
			return false;
		}
		return CodeInspectorGitUtils.FAILED_EXTENDED_CHECK_MESSAGE_CODES.contains(getMessageId());
	}
}
