package org.solmerio.engine.abap.codeinspector;

import java.util.Locale;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for Code Inspector results. A result names the inspected object (OBJTYPE,
 * OBJNAME) and the sub object (SOBJTYPE, SOBJNAME, usually the include) the finding lies in. Its
 * rule id is {@code <test>_<code>_<kind>}, where the test is the short id of known tests (see
 * {@link ECodeInspectorTestType}) or else the test name, and its message is the text with the
 * placeholders "&1" to "&4" (or "&" in turn) replaced by the parameters.
 */
public class CodeInspectorUtils {

	/** The SAP placeholder that is replaced by the parameters in turn. */
	private static final char PLACEHOLDER = '&';

	/**
	 * Returns the element of the export whose file holds the finding of a Code Inspector result:
	 * for classes the class (whose file holds sections and methods) or a separate class include
	 * (local definitions, implementations, test classes and macros); for function groups the
	 * include (or the main program); for programs the include (or the program); for other types
	 * the object itself. Returns null for object types the export has no files for.
	 */
	public static UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(String objectType,
			String objectName, String subObjectType, String subObjectName) {
		EAbapObjectType type = toObjectType(objectType);
		// Packages and unknown types have no file in the export, and neither does an object
		// without a name.
		if (type == null || type == EAbapObjectType.DEVC || StringUtils.isEmpty(objectName)) {
			return null;
		}
		// Both names go through the same formatting so that isSeparateClassInclude compares them
		// in the same form.
		objectName = AbapUtils.formatAbapIdentifier(objectName);
		boolean hasSubObject = !StringUtils.isEmpty(subObjectName);
		String subObject = null;
		if (hasSubObject) {
			subObject = AbapUtils.formatAbapIdentifier(subObjectName);
		}

		switch (type) {
		case CLAS:
			// Other class includes (sections, methods) lie in the class file itself, so the class
			// is returned.
			if (hasSubObject && AbapUtils.isSeparateClassInclude(objectName, subObject)) {
				return new UniqueAbapElementName(subObject, type);
			}
			return new UniqueAbapElementName(objectName, type);
		case FUGR:
			if (hasSubObject) {
				// For function groups the sub object is taken as the include whatever its type.
				return new UniqueAbapElementName(subObject, type);
			}
			return new UniqueAbapElementName(buildFunctionGroupMainProgram(objectName), type);
		case PROG:
			// A sub object of another type than PROG is not a file of the program, so the finding
			// falls back to the program.
			if (hasSubObject && (StringUtils.isEmpty(subObjectType) || "PROG".equalsIgnoreCase(subObjectType.trim()))) {
				return new UniqueAbapElementName(subObject, type);
			}
			return new UniqueAbapElementName(objectName, type);
		default:
			return new UniqueAbapElementName(objectName, type);
		}
	}

	/** Returns the object type of the given name, or null if it is not one of the export. */
	private static EAbapObjectType toObjectType(String objectType) {
		if (objectType == null) {
			return null;
		}
		String name = objectType.trim().toUpperCase(Locale.ROOT);
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/** Returns the main program of the function group ("SAPL" before the name, after a namespace). */
	private static String buildFunctionGroupMainProgram(String functionGroup) {
		// Without a namespace lastIndexOf gives -1 and the prefix is empty: "ZFG" gives "SAPLZFG",
		// "/NS/FG" gives "/NS/SAPLFG".
		int namespaceEnd = functionGroup.lastIndexOf('/');
		return functionGroup.substring(0, namespaceEnd + 1) + "SAPL" + functionGroup.substring(namespaceEnd + 1);
	}

	/** Returns the rule (finding type) id of a result: {@code <test>_<code>_<kind>}. */
	public static String buildRuleId(ECodeInspectorTestType testType, String test, String code,
			ECodeInspectorMessageType messageType) {
		// Known tests use their short id, e.g. the extended check with code "0001" and kind W
		// gives "SLIN_0001_W"; other tests use the trimmed test name.
		String testId = testType.getRuleIdPrefix();
		if (testId == null) {
			testId = StringUtils.defaultIfNull(test, "").trim();
		}
		return testId + "_" + StringUtils.defaultIfNull(code, "").trim() + "_" + messageType.name();
	}

	/**
	 * Returns the message of a result: the text with "&1" to "&4" replaced by the respective
	 * parameters and each remaining "&" by the next parameter. Without text the message names the
	 * test and the code.
	 */
	public static String buildFindingsMessage(ECodeInspectorTestType testType, String code, String text,
			String param1, String param2, String param3, String param4) {
		if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
			return testType.getDescription() + " message " + StringUtils.defaultIfNull(code, "").trim();
		}
		String[] params = { param1, param2, param3, param4 };
		StringBuilder message = new StringBuilder();
		int nextParam = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != PLACEHOLDER) {
				message.append(c);
			} else if (i + 1 < text.length() && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '4') {
				message.append(trimParam(params[text.charAt(i + 1) - '1']));
				i++;
			} else if (nextParam < params.length) {
				// A bare "&" takes the next parameter in turn, e.g. "Var & in &2" with X and Y
				// gives "Var X in Y"; after the fourth, "&" stays as is.
				message.append(trimParam(params[nextParam++]));
			} else {
				message.append(c);
			}
		}
		// Empty or null parameters can leave spaces at the ends, which are trimmed.
		return message.toString().trim();
	}

	/** Returns the trimmed parameter, empty for null. */
	private static String trimParam(String param) {
		return StringUtils.defaultIfNull(param, "").trim();
	}
}
