package com.melnevo.index.simulink.tracing;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Index that maps tracelink abbreviations to concrete paths. Abbreviations are scoped to the model of the C file that
 * defines them (typically in the comment header). In the C source files, abbreviations are enclosed in "&lt;&gt;",
 * e.g., "&lt;r2&gt;" is replaced by the value of the abbreviation "r2" within the C file's model.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class TracelinkAbbreviationIndex extends StringIndex implements IProjectIndex {

	public static final String INDEX_NAME = "simulink-tracelink-abbr";

	/** Constructor */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Replace the abbreviation in the given tracelink by its actual value from the index.
	 * 
	 * @param tracelink
	 *            the tracelink to replace. Assumes that the tracelink has the style
	 *            "VALID_PROJECT_NAME:&lt;ABBREVIATION&gt;"
	 * @return the tracelink with replaced abbreviation, absent if abbreviation was not found.
	 */
	public Optional<String> replaceAbbreviation(String tracelink, String modelName, String abbreviation)
			throws StorageException {
		// Abbreviations are scoped per model, so the key is "ModelName/abbr"; this has to match
		// the keys the synchronizer writes.
		String abbreviationPath = UniformPathUtils.concatenate(modelName, abbreviation);
		String abbreviationResolved = getValue(abbreviationPath);
		// An unknown abbreviation yields an empty result; the caller logs it and drops the link.
		if (abbreviationResolved == null) {
			return Optional.empty();
		}
		// Every occurrence of the "<abbr>" tag is replaced, not only the first one.
		return Optional.of(tracelink.replace(generateAbbreviationTag(abbreviation), abbreviationResolved));
	}

	/** Produces the tag used in C sources for the given abbreviation. */
	private static String generateAbbreviationTag(String abbreviation) {
		return "<" + abbreviation + ">";
	}

}
