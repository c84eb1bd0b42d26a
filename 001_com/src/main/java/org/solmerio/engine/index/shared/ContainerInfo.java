package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/** A container (directory) of the resource tree with the uniform paths of its children. */
public class ContainerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the container. */
	private final String uniformPath;

	/** The uniform paths of the children. */
	private final Set<String> children = new TreeSet<>();

	/** Constructor. */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the (modifiable) set of the uniform paths of the children. */
	public Set<String> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return uniformPath + " " + children;
	}
}
