package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of a model file as read by the parsers: a named node with parameters and child sections. Both
 * the MDL format and the XML of SLX files are read into this form.
 */
/* package */ class ModelSection {

	/** The name of the section, e.g. "Block". */
	private final String name;

	/** The parameters by name. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The child sections. */
	private final List<ModelSection> children = new ArrayList<>();

	/** Constructor. */
	/* package */ ModelSection(String name) {
		this.name = name;
	}

	/** Returns the name of the section. */
	/* package */ String getName() {
		return name;
	}

	/** Returns the parameter value, or null. */
	/* package */ String getParameter(String parameterName) {
		return parameters.get(parameterName);
	}

	/** Sets a parameter. */
	/* package */ void setParameter(String parameterName, String value) {
		// Setting a parameter again replaces its value but keeps its first position in iteration
		// order.
		parameters.put(parameterName, value);
	}

	/** Returns the parameters. */
	/* package */ Map<String, String> getParameters() {
		// A read-only view: later setParameter calls show through it.
		return Collections.unmodifiableMap(parameters);
	}

	/** Adds a child section. */
	/* package */ void addChild(ModelSection child) {
		children.add(child);
	}

	/** Returns the child sections. */
	/* package */ List<ModelSection> getChildren() {
		// A read-only view that reflects later addChild calls.
		return Collections.unmodifiableList(children);
	}

	/** Returns the child sections with the given name. */
	/* package */ List<ModelSection> getChildren(String childName) {
		// A new list on every call, in file order, and empty when nothing matches. Names are
		// compared exactly.
		List<ModelSection> result = new ArrayList<>();
		for (ModelSection child : children) {
			if (child.name.equals(childName)) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the first child section with the given name, or null. */
	/* package */ ModelSection getFirstChild(String childName) {
		// When several children share a name, the one added first wins.
		for (ModelSection child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}
}
