/*
 * Sets up the C# parser with the C# generic exception class names and a fixed set of keyword
 * tokens for the built-in types.
 */
package eu.cqse.check.framework.util;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Language feature parser for C#.
 */
public class CsLanguageFeatureParser extends LanguageFeatureParser {

	/** The keywords of the built-in (primitive) types. */
	public static final Set<ETokenType> PRIMITIVE_TYPE_TOKENS = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.BOOL, ETokenType.BYTE, ETokenType.SBYTE, ETokenType.CHAR, ETokenType.DECIMAL, ETokenType.DOUBLE,
			ETokenType.FLOAT, ETokenType.INT, ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG, ETokenType.SHORT,
			ETokenType.USHORT, ETokenType.OBJECT, ETokenType.STRING, ETokenType.DYNAMIC));

	/** Constructor. */
	CsLanguageFeatureParser() {
		// Each class appears both plain and with its System prefix because isGenericExceptionClass
		// only does an exact set lookup on the given text.
		super("Exception", "System.Exception", "SystemException", "System.SystemException",
				"ApplicationException", "System.ApplicationException");
	}
}
