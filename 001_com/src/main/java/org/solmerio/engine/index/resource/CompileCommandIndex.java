package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The settings of the compilation of each file (include path and definitions), by uniform path. */
@Index(name = CompileCommandIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CompileCommandIndex extends SerializationBasedValueIndexBase<CompilationCommand>
		implements IProjectIndex, IUniformPathKeyIndex<CompilationCommand> {

	/** The name of the index. */
	public static final String INDEX_NAME = "compile-commands";

	/** Constructor. */
	public CompileCommandIndex(IStore store) {
		super(store);
	}

	/** Stores (or replaces) the compilation settings of the files. */
	public void putCommands(PairList<String, CompilationCommand> commandsByPath) throws StorageException {
		// All commands go to the store in one setValues call instead of one write per path; the
		// key of each pair is the uniform path.
		setValues(commandsByPath);
	}
}
