package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * An {@link ExternalAnalysisImportInfo} containing a {@link CompilationCommand}.
 */
public class ExternalAnalysisImportInfoCompilationCommand extends
		ExternalAnalysisImportInfo<CompilationCommand> {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** The compilation command. */
	private final CompilationCommand command;

	/**
	 * Creates new info for the given file and compilation command.
	 */
	public ExternalAnalysisImportInfoCompilationCommand(String uniformPath, CompilationCommand command) {
		// The uniform path is kept by the superclass.
		super(uniformPath);
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}

	/**
	 * This type has no override of the adjusted variant, so its command is passed on without line
	 * adjustment.
	 */
	@Override
	public ExternalAnalysisResultCompileCommand createAnalysisResult() {
		// The result holds the same command instance as this info.
		return new ExternalAnalysisResultCompileCommand(command);
	}

}
