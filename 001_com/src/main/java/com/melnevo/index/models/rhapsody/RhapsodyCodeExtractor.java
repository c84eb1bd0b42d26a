package com.melnevo.index.models.rhapsody;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A SAX-style parser for Rhapsody model archives (.rpy files) that extracts
 * the code snippets contained in the model.
 */
public class RhapsodyCodeExtractor {

	/**
	 * Model element types whose code bodies must never be added.
	 */
	private static final Set<String> EXCLUDED_TYPES = CollectionUtils.asHashSet(
			"IInterfaceItemTrigger", "ITimeout");

	/** Header of .rpy file. */
	private static final Pattern HEADER_PATTERN = Pattern
			.compile("I-Logix-RPY-Archive +version +([^ ]*?) +([^ ]*?) +\\d+",
					Pattern.CASE_INSENSITIVE);

	/**
	 * The text content of the file being parsed.
	 */
	private final String content;

	/** The offset in {@link #content} at which we are currently reading. */
	private int offset = 0;

	/** The current type hierachy. */
	private final Stack<String> typeStack = new Stack<>();

	/**
	 * The current name hierachy. This can contain <code>null</code> elements
	 * representing elements w/o a name.
	 */
	private final Stack<String> nameStack = new Stack<>();

	/**
	 * The extracted code elements as (name,code) pair. The name is a
	 * '/'-separated concatenation of all containing elements' names.
	 */
	private final PairList<String, String> codeSnippets = new PairList<>();

	/** The version specified in the Rhapsody file. */
	private String version = "Unknown";

	/** The language specified in the Rhapsody file. */
	private ELanguage language = ELanguage.CPP;

	/**
	 * The extractor is single-use: parse state lives in fields, so each content string gets a
	 * fresh instance through the static parse method.
	 */
	private RhapsodyCodeExtractor(String content) {
		this.content = content;
	}

	/** Returns the language specified in the Rhapsody file. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the version specified in the Rhapsody file. */
	public String getVersion() {
		return version;
	}

	/** Returns the found code snippets. */
	public PairList<String, String> getCodeSnippets() {
		return codeSnippets;
	}

	/** Parse the given content. */
	private RhapsodyCodeExtractor parse() throws RhapsodyParsingException {
		int openingBrace = content.indexOf('{');
		if (openingBrace < 0) {
			// empty Rhapsody file
			return this;
		}

		// The file starts with like a header
		//
		// I-Logix-RPY-Archive version 8.1.4 Java 8045
		//
		// on the first line, followed by an empty line. All of the contents in
		// in braces {...}
		String header = content.substring(0, openingBrace - 1);
		offset = openingBrace + 1;
		Matcher matcher = HEADER_PATTERN.matcher(header);
		// Without a matching header the defaults stay in place: version "Unknown" and language
		// C++.
		if (matcher.find()) {
			version = matcher.group(1);
			language = parseLanguage(matcher.group(2));
		}

		parseObject();
		return this;
	}

	/** Parses the language for matching to the {@link ELanguage} enum constant. */
	private static ELanguage parseLanguage(String content) {
		switch (content.toLowerCase()) {
		case "java":
			return ELanguage.JAVA;
		case "ada":
			return ELanguage.ADA;
		case "c#":
			return ELanguage.CS;
		case "c":
		case "c++":
		// Unrecognised language names fall back to C++ along with "c" and "c++".
		default:
			return ELanguage.CPP;
		}
	}

	/**
	 * Parses one object from the current offset. Assumes that the type has not
	 * yet been read.
	 */
	private void parseObject() throws RhapsodyParsingException {
		skipWhitespace();
		// Pads nameStack with null so that its depth equals typeStack before the new type is
		// pushed; an object without a "_name" attribute then still pops the right entry when it
		// closes.
		while (nameStack.size() < typeStack.size()) {
			nameStack.push(null);
		}
		typeStack.push(readIdentifier());

		while (true) {
			skipWhitespace();

			char peek = readChar();
			switch (peek) {
			case '}':
				// End of the object
				typeStack.pop();
				// nameStack holds at most one entry per open type: either the pushed "_name" or
				// the null padding. It is popped only if this object added one, which keeps both
				// stacks aligned.
				if (nameStack.size() > typeStack.size()) {
					nameStack.pop();
				}
				return;
			case '-':
				// The start of an attribute "-<name> = <value>;"
				parseAttribute();
				break;
			case '{':
				// A nested object. It starts with a '{'.
				parseObject();
				break;
			default:
				throw createParsingException(
						"Unexpected character while parsing object: '" + peek
								+ "'!");
			}
		}

	}

	/**
	 * Parses one attribute or mapping from the current offset. Parsing begins
	 * after the "-" sign has been found. The method assumes that the "-" has
	 * already been consumed.
	 */
	private void parseAttribute() throws RhapsodyParsingException {
		skipWhitespace();
		String name = readIdentifier();
		skipWhitespace();
		if (readChar() != '=') {
			throw createParsingException(
					"Expected '=' while reading attribute.");
		}

		// keeps skipping characters till the found char is ";", "{" or "\""
		while (true) {
			// Characters other than ';', '"' and '{' are skipped, so bare values such as numbers
			// are consumed without being recorded.
			char peek = readChar();
			switch (peek) {
			case ';':
				// End of the attribute
				return;
			case '"':
				// The start of a string value "...".
				parseStringValue(name);
				// After a string value the loop continues to the ';', and any further quoted
				// strings are handled one by one under the same attribute name.
				break;
			case '{':
				// Nested objects = {{..}{..}}
				parseObjects();
				// The list consumes its own closing '}' inside the nested parseObject calls, so no
				// ';' is expected after it.
				return;
			}
		}

	}

	/**
	 * Parses several nested objects.
	 */
	private void parseObjects() throws RhapsodyParsingException {
		while (true) {
			parseObject();
			skipWhitespace();
			// Stops at the first non-'{' character without consuming it. The enclosing parseObject
			// reads that character next, usually the '}' closing the list.
			if (offset >= content.length() || content.charAt(offset) != '{') {
				break;
			}
			++offset; // skip open bracket
		}
	}

	/**
	 * Parses a string value from the current offset. The method should be
	 * called when the opening (") has already been read.
	 */
	private void parseStringValue(String name) throws RhapsodyParsingException {
		StringBuilder value = new StringBuilder();
		boolean escaped = false;
		while (true) {
			char next = readChar();
			// A backslash makes the next character literal, so "\"" becomes a quote and "\\" a
			// backslash. No other escape sequences such as "\n" are translated.
			if (escaped) {
				value.append(next);
				escaped = false;
			} else {
				// Handle escape characters \ to get the actual characters
				switch (next) {
				case '"':
					// End of string
					handleNameValue(name, value.toString());
					return;
				case '\\':
					// Next char will be escaped
					escaped = true;
					break;
				default:
					value.append(next);
				}
			}
		}
	}

	/**
	 * Checks if given name/value pair is interesting and if so remembers it.
	 */
	private void handleNameValue(String name, String value) {
		// Only the first "_name" of an object is taken; a later one is ignored because nameStack
		// is already as deep as typeStack. That name must come before the "_body" attributes for
		// them to be qualified with it.
		if ("_name".equals(name) && nameStack.size() < typeStack.size()) {
			nameStack.push(value);
		} else if (name.startsWith("_body")
				&& !EXCLUDED_TYPES.contains(typeStack.peek())) {
			// Every attribute starting with "_body" adds a snippet, so one element with several
			// body attributes yields several pairs under the same qualified name.
			codeSnippets.add(getQualifiedName(), value);
		}
	}

	/** Return a '/' separated name summarizing the current name hierachy. */
	private String getQualifiedName() {
		StringBuilder result = new StringBuilder();
		// Null entries for unnamed elements are skipped. For example, names [null, "Pkg", "Cls"]
		// give "Pkg/Cls".
		for (String name : nameStack) {
			if (name != null) {
				if (result.length() != 0) {
					result.append("/");
				}
				result.append(name);
			}
		}
		return result.toString();
	}

	/**
	 * Returns the next character from the content and advances offset. Throws
	 * an exception when the end of the content is reached.
	 */
	private char readChar() throws RhapsodyParsingException {
		if (offset >= content.length()) {
			throw createParsingException("Unexpected end of file");
		}
		return content.charAt(offset++);
	}

	/**
	 * Creates a parsing exception for the current position. This automatically
	 * translates the global offset within the string into a human-map-able line
	 * number.
	 */
	private RhapsodyParsingException createParsingException(String m) {
		// Builds a converter over the whole content on every error, which is acceptable because it
		// runs only once before throwing.
		LineOffsetConverter converter = new LineOffsetConverter(content);
		int line = converter.getLine(offset);
		int relativeOffset = offset - converter.getOffset(line);

		return new RhapsodyParsingException(
				m + " (line : " + line + ", offset: " + relativeOffset + ")");
	}

	/**
	 * Reads an identifier at the current offset. The current offset must point
	 * to the first character of the identifier!
	 */
	private String readIdentifier() {
		int start = offset;

		// The first character is always taken even if it is not an identifier character. At end of
		// content this makes offset go past the length, and substring then throws.
		offset++; // skip first char
		while ((offset < content.length())
				&& Character.isJavaIdentifierPart(content.charAt(offset))) {
			offset++;
		}

		return content.substring(start, offset);
	}

	/** Moves the current offset to the first non-whitespace character. */
	private void skipWhitespace() {
		while ((offset < content.length())
				&& Character.isWhitespace(content.charAt(offset))) {
			offset++;
		}
	}

	/** Parses the content. */
	public static RhapsodyCodeExtractor parse(String content)
			throws RhapsodyParsingException {
		return new RhapsodyCodeExtractor(content).parse();
	}

}
