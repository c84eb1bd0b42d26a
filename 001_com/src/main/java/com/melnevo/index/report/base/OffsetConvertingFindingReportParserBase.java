package com.melnevo.index.report.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** A base class for parsing reports containing findings using line/column instead of offsets. */
public abstract class OffsetConvertingFindingReportParserBase extends FindingCollectingReportParserBase {

	/** {@link LineOffsetConverter} instances by uniform path. */
	private Map<String, LineOffsetConverter> lineOffsetConvertersByPath;

	@Override
	protected void resetState() {
		// Each parse starts with an empty converter cache, so text cached for a path cannot carry
		// over between reports.
		lineOffsetConvertersByPath = new HashMap<>();
	}

	/**
	 * Creates the {@link TextRegionLocation} for the given file and the selected text range. If the line numbers are
	 * actually invalid, empty is returned
	 */
	protected Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo, int selectionStartLine,
			int selectionStartColumn, int selectionEndLine, int selectionEndColumn) throws StorageException {
		// Both offsets go through the same cached converter for the path, so the file text is read
		// once.
		OptionalInt startOffset = getRawOffsetInMelnevo(pathInMelnevo, selectionStartLine, selectionStartColumn);
		OptionalInt endOffset = getRawOffsetInMelnevo(pathInMelnevo, selectionEndLine, selectionEndColumn);

		// If either line is invalid, no location is produced rather than a partial one.
		if (!startOffset.isPresent() || !endOffset.isPresent()) {
			return Optional.empty();
		}

		return Optional.of(
				new TextRegionLocation(pathInMelnevo, pathInMelnevo, startOffset.getAsInt(), endOffset.getAsInt(),
						selectionStartLine, selectionEndLine));
	}

	/**
	 * Retrieves the offset for the given line/column number from Melnevo's token element. If the line number is
	 * invalid, empty is returned.
	 */
	private OptionalInt getRawOffsetInMelnevo(String pathInMelnevo, int line, int column) throws StorageException {
		// The token element is looked up on every call, even when the converter for the path is
		// already cached.
		TokenElementInfo file = tokenElementIndex.getValue(pathInMelnevo);
		if (!lineOffsetConvertersByPath.containsKey(pathInMelnevo)) {
			lineOffsetConvertersByPath.put(pathInMelnevo, new LineOffsetConverter(file.getText()));
		}

		LineOffsetConverter lineOffsetConverter = lineOffsetConvertersByPath.get(pathInMelnevo);
		// An invalid line yields empty; the column is not checked against the line length.
		if (!lineOffsetConverter.isValidLine(line)) {
			return OptionalInt.empty();
		}

		// Columns are 1-based: line offset 100 and column 5 give offset 104.
		return OptionalInt.of(lineOffsetConverter.getOffset(line) + column - 1);
	}
}
