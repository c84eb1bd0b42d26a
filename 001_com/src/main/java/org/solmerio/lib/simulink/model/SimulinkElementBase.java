package org.solmerio.lib.simulink.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the named elements of a Simulink model (blocks and the model itself). Each element has
 * parameters (name to string value) and lies within a parent block.
 */
public abstract class SimulinkElementBase {

	/** The name of the parameter holding the element's name. */
	public static final String NAME_PARAMETER = "Name";

	/** The parameters by name. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The block containing this element, or null for the model. */
	private SimulinkBlock parent;

	/** Returns the name of the element. */
	public String getName() {
		return getParameter(NAME_PARAMETER);
	}

	/**
	 * Returns the id of the element: the names of the model and the blocks down to this element, joined by
	 * "/" (a "/" within a name is doubled).
	 */
	public String getId() {
		// For example, name "a/b" in model "m" gives "m/a//b", which SimulinkModel.splitIdSegments
		// turns back into names. An unnamed element gives "null".
		String escapedName = String.valueOf(getName()).replace("/", "//");
		if (parent == null) {
			return escapedName;
		}
		// Ids are rebuilt through the parent chain on every call, so they follow renames and
		// re-parenting.
		return parent.getId() + "/" + escapedName;
	}

	/** Returns the value of the parameter, or null if it is not set. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the value of the parameter. */
	public void setParameter(String name, String value) {
		// Storing null makes the parameter read as if it were unset.
		parameters.put(name, value);
	}


	/** Returns the block containing this element, or null for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Sets the containing block (called when the element is added to a block). */
	/* package */ void setParent(SimulinkBlock parent) {
		this.parent = parent;
	}


	@Override
	public String toString() {
		return getId();
	}
}
