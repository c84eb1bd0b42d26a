package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.CompilationCommand;

/** Encapsulates a standard compile command. */
public class ExternalAnalysisResultCompileCommand extends ExternalAnalysisResult<CompilationCommand> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** The actual compile command. */
	private final CompilationCommand command;

	/** Constructor. */
	public ExternalAnalysisResultCompileCommand(CompilationCommand command) {
		// The command is kept by reference, so getData() returns the caller's instance.
		this.command = command;
	}

	/** {@inheritDoc} */
	@Override
	public CompilationCommand getData() {
		return command;
	}
}
