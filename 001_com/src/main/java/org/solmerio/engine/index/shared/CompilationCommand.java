package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;

/** The settings of the command that compiles a file: include path and preprocessor definitions. */
public class CompilationCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include path. */
	private final IncludePathDetail includePath;

	/** The preprocessor definitions. */
	private final DefinitionsDetail definitions;

	/** Constructor. */
	public CompilationCommand(IncludePathDetail includePath, DefinitionsDetail definitions) {
		this.includePath = includePath;
		this.definitions = definitions;
	}

	/** Returns the include path. */
	public IncludePathDetail getIncludePath() {
		return includePath;
	}

	/** Returns the preprocessor definitions. */
	public DefinitionsDetail getDefinitions() {
		return definitions;
	}

	@Override
	public String toString() {
		// Neither part is checked for null in the constructor, so a missing part prints as "null"
		// here.
		return includePath + ", " + definitions;
	}
}
