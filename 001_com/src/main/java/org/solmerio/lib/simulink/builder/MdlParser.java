package org.solmerio.lib.simulink.builder;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Parses the text format of Simulink models (.mdl) into {@link ModelSection}s. The format consists of
 * sections ("Name {" ... "}") holding parameters, one per line ("Key value"). String values are quoted and
 * may continue in quoted strings on the following lines.
 */
/* package */ final class MdlParser {

	private MdlParser() {
		// static helpers only
	}

	/** Parses the content and returns a root section holding the top-level sections. */
	/* package */ static ModelSection parse(String content) throws SimulinkModelBuildingException {
		ModelSection root = new ModelSection("");
		Deque<ModelSection> stack = new ArrayDeque<>();
		stack.push(root);
		// Accepts CRLF, CR and LF line ends, even mixed within one file.
		String[] lines = content.split("\r\n|\r|\n");
		String pendingKey = null;
		StringBuilder pendingValue = null;
		for (int lineNumber = 0; lineNumber < lines.length; lineNumber++) {
			String line = lines[lineNumber].trim();
			// A quoted value continues for as long as the following lines start with a quote. The
			// first other line ends the value and is then processed normally.
			if (pendingKey != null) {
				if (line.startsWith("\"")) {
					pendingValue.append(unquote(line, lineNumber));
					continue;
				}
				stack.peek().setParameter(pendingKey, pendingValue.toString());
				pendingKey = null;
			}
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.equals("}")) {
				// The root is never popped. A surplus "}" is an error.
				if (stack.size() <= 1) {
					throw new SimulinkModelBuildingException("Unbalanced '}' in line " + (lineNumber + 1));
				}
				stack.pop();
				continue;
			}
			if (line.endsWith("{")) {
				// The section name is whatever precedes the brace, e.g. "Block {" gives "Block".
				ModelSection section = new ModelSection(line.substring(0, line.length() - 1).trim());
				stack.peek().addChild(section);
				stack.push(section);
				continue;
			}
			// The key runs up to the first whitespace and the value is the trimmed rest. A line
			// holding only a key gets "".
			int separator = indexOfWhitespace(line);
			String key = separator < 0 ? line : line.substring(0, separator);
			String value = separator < 0 ? "" : line.substring(separator).trim();
			if (value.startsWith("\"")) {
				pendingKey = key;
				pendingValue = new StringBuilder(unquote(value, lineNumber));
				continue;
			}
			// An unclosed array joins the following lines with a space until one ends in "]" or
			// the input ends. For example, "[1, 2" and "3]" give "[1, 2 3]".
			if (value.startsWith("[") && !value.endsWith("]")) {
				StringBuilder array = new StringBuilder(value);
				while (lineNumber + 1 < lines.length && !array.toString().endsWith("]")) {
					lineNumber++;
					array.append(' ').append(lines[lineNumber].trim());
				}
				value = array.toString();
			}
			stack.peek().setParameter(key, value);
		}
		// A quoted value on the last lines has no following line to end it, so it is stored here.
		if (pendingKey != null) {
			stack.peek().setParameter(pendingKey, pendingValue.toString());
		}
		// At the end only the root may remain open.
		if (stack.size() != 1) {
			throw new SimulinkModelBuildingException("Unclosed section " + stack.peek().getName());
		}
		return root;
	}

	/** Returns the index of the first whitespace character, or -1. */
	private static int indexOfWhitespace(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (Character.isWhitespace(line.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the content of the quoted string (with escapes resolved). */
	private static String unquote(String quoted, int lineNumber) throws SimulinkModelBuildingException {
		// The string needs an opening and a closing quote, and the closing quote must end the
		// line.
		if (quoted.length() < 2 || !quoted.endsWith("\"")) {
			throw new SimulinkModelBuildingException("Unterminated string in line " + (lineNumber + 1));
		}
		StringBuilder result = new StringBuilder();
		for (int i = 1; i < quoted.length() - 1; i++) {
			char character = quoted.charAt(i);
			// A backslash just before the closing quote is kept as is. Escapes other than n, t and
			// r yield the escaped character, e.g. \" gives ".
			if (character == '\\' && i + 1 < quoted.length() - 1) {
				i++;
				char escaped = quoted.charAt(i);
				switch (escaped) {
				case 'n':
					result.append('\n');
					break;
				case 't':
					result.append('\t');
					break;
				case 'r':
					result.append('\r');
					break;
				default:
					result.append(escaped);
				}
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}
}
