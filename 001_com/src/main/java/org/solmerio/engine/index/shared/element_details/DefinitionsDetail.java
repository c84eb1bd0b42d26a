package org.solmerio.engine.index.shared.element_details;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Preprocessor definitions (macros) used to compile an element, from macro name to definition. */
public class DefinitionsDetail implements IElementDetail {

	private static final long serialVersionUID = 1L;

	/** The definitions by macro name; a function-like macro has its parameter list in the name. */
	private final Map<String, String> definitions = new LinkedHashMap<>();

	/** Adds (or replaces) the definition of the given macro. */
	public void addDefinition(String name, String definition) {
		// Insertion order is kept; redefining a macro replaces its value but keeps its first
		// position.
		definitions.put(name, definition);
	}

	/** Returns all definitions by macro name. */
	public Map<String, String> getDefinitions() {
		return Collections.unmodifiableMap(definitions);
	}

	/** Returns the definitions of macros that are not function-like (no parameter list in the name). */
	public Map<String, String> getNonFunctionDefinitions() {
		Map<String, String> result = new LinkedHashMap<>();
		definitions.forEach((name, definition) -> {
			// A name containing "(" counts as function-like, e.g. "MAX(a,b)", while "DEBUG" is
			// kept.
			if (!name.contains("(")) {
				result.put(name, definition);
			}
		});
		// Returns a new, modifiable map; changes to it do not reach this detail.
		return result;
	}

	@Override
	public String toString() {
		return "Definitions " + definitions;
	}
}
