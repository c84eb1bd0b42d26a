package eu.cqse.check.util.clang;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.ITokenElementContext;

/**
 * The translation unit of an element for Clang based checks: the element's complete text in a
 * temporary source file (named like the element) that Clang tools can process. It must be
 * disposed after use.
 */
public class ClangTranslationUnitWrapper {

	/** The temporary directory. */
	private final Path directory;

	/** The source file. */
	private final Path sourceFile;

	/** Constructor. */
	private ClangTranslationUnitWrapper(Path directory, Path sourceFile) {
		this.directory = directory;
		this.sourceFile = sourceFile;
	}

	/** Creates the translation unit for the element of the context. */
	public static ClangTranslationUnitWrapper createForContext(ITokenElementContext context) {
		String uniformPath = context.getUniformPath();
		// Only the last path segment is kept, so the file keeps the element's name and extension.
		// A path without '/' is used whole.
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		try {
			// A fresh directory per unit keeps equally named files of different elements apart.
			Path directory = Files.createTempDirectory("clang-unit");
			Path sourceFile = directory.resolve(fileName);
			Files.write(sourceFile, context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT)
					.getBytes(StandardCharsets.UTF_8));
			return new ClangTranslationUnitWrapper(directory, sourceFile);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create translation unit for " + uniformPath, e);
		}
	}

	/** Returns the source file of the translation unit. */
	public File getSourceFile() {
		return sourceFile.toFile();
	}

	/** Deletes the temporary files. */
	public void dispose() {
		// The file goes first because a non-empty directory cannot be deleted; failures are
		// ignored.
		sourceFile.toFile().delete();
		directory.toFile().delete();
	}
}
