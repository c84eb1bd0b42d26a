package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

/**
 * Writes HTML to a {@link PrintWriter}. Text and attribute values are escaped. Attributes are given as
 * alternating {@link EHTMLAttribute}s and values.
 */
public class HTMLWriter {

	/** The writer written to. */
	private final PrintWriter writer;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Writes the HTML 5 doctype. */
	public void addStdHeader() {
		writer.println("<!DOCTYPE html>");
	}

	/** Writes the start tag of the element with the given attributes (pairs of attribute and value). */
	public void openElement(EHTMLElement element, Object... attributesAndValues) {
		// Checked before anything is printed, so an odd count leaves no partial tag.
		if (attributesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Attributes and values must come in pairs.");
		}
		writer.print('<');
		writer.print(element.getName());
		for (int i = 0; i < attributesAndValues.length; i += 2) {
			// An even position holding anything else throws ClassCastException after the tag and
			// earlier attributes are already printed.
			EHTMLAttribute attribute = (EHTMLAttribute) attributesAndValues[i];
			writer.print(' ');
			writer.print(attribute.getName());
			writer.print("=\"");
			// A null value is written as the text "null", since String.valueOf turns it into that
			// string before escaping.
			writer.print(escape(String.valueOf(attributesAndValues[i + 1])));
			writer.print('"');
		}
		writer.print('>');
	}

	/** Writes the end tag of the element (nothing for elements without content such as BR). */
	public void closeElement(EHTMLElement element) {
		// The start tag is the whole element here; no "/>" is written.
		if (element.isEmpty()) {
			return;
		}
		writer.print("</");
		writer.print(element.getName());
		writer.print('>');
	}

	/** Writes the element without content. */
	public void addClosedElement(EHTMLElement element, Object... attributesAndValues) {
		openElement(element, attributesAndValues);
		closeElement(element);
	}

	/** Writes the element with the (escaped) text as content. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributesAndValues) {
		openElement(element, attributesAndValues);
		addText(text);
		closeElement(element);
	}

	/** Writes the text escaped. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Writes the string unescaped. */
	public void addRawString(String string) {
		// Not escaped, so the string must already be valid HTML.
		writer.print(string);
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.flush();
		writer.close();
	}

	/** Escapes the characters with a special meaning in HTML. */
	private static String escape(String text) {
		// Null text writes nothing.
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			switch (character) {
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '"':
				result.append("&quot;");
				break;
			// Single quotes are escaped too, so the result also fits in single-quoted attribute
			// values.
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(character);
			}
		}
		return result.toString();
	}
}
