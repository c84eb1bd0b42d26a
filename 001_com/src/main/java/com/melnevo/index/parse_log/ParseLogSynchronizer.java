/*
 * Turns each added or changed element of the "content" token element index into parse log entries
 * and writes them to the ParseLogIndex in one batch. Each element is rescanned to record at most
 * one scanner warning, from its first scanner exception. For languages the shallow parser
 * supports, it also gets at most one parser warning for an incompletely parsed entity. Every entry
 * is stamped with the scheduling commit.
 */
package com.melnevo.index.parse_log;

import eu.cqse.check.framework.scanner.IScanner;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerException;
import eu.cqse.check.framework.scanner.ScannerFactory;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Synchronizes the {@link ParseLogIndex} with changes to the
 * {@link TokenElementIndex}.
 * 
 */
public class ParseLogSynchronizer extends AnalysisStepBase {

	/** The index for storing the log entries. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	/** The content index with the scanned source code. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The delta for the {@link TokenElementIndex}. */
	@DeltaSource(index = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Only keys the content delta reports as added or changed are processed, so elements
		// outside the delta are not rescanned.
		List<String> keys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> values = contentIndex.getValues(keys);

		// Entries from all elements are gathered first so the index does a single locked batch
		// write and updates its stored size once.
		List<ParseLogEntry> entries = new ArrayList<>();
		for (TokenElementInfo element : values) {
			// Both extractors append to the same list, so one element can yield zero, one or two
			// entries.
			extractScannerWarningMessage(element, entries);
			extractParserWarningMessage(element, entries);
		}

		// An empty list makes persistLogEntries return early, so no lock is taken when nothing was
		// found.
		parseLogIndex.persistLogEntries(entries);
	}

	/**
	 * Extract any scanner warnings message found for the given element.
	 */
	private void extractScannerWarningMessage(TokenElementInfo element, List<ParseLogEntry> entries) {
		// The element is rescanned from its stored text, in its own language, so that scanner
		// exceptions can be collected.
		IScanner scanner = ScannerFactory.newScanner(element.getLanguage(), element.getText(),
				element.getUniformPath());
		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();
		try {
			// readTokens fills both lists; only the exceptions list is used afterwards.
			ScannerUtils.readTokens(scanner, tokens, exceptions);
		} catch (IOException e) {
			// Scanning an in-memory string is not expected to raise IOException, so it is treated
			// as an assertion failure.
			CCSMAssert.fail("This should be impossible (we work on strings)!");
		}

		if (!exceptions.isEmpty()) {
			// Only the first exception is recorded, so a file with several scanner errors yields a
			// single SCANNER entry.
			ScannerException firstException = exceptions.get(0);
			entries.add(new ParseLogEntry(EParseLogOrigin.SCANNER, firstException.getMessage(),
					element.getUniformPath(),
					getSchedulingCommit(), firstException.getLineNumber() + 1));
		}
	}

	/**
	 * Extract a parser warning for incompletely parsed nodes for the given
	 * element.
	 */
	private void extractParserWarningMessage(TokenElementInfo element, List<ParseLogEntry> entries) {
		// Languages without a shallow parser produce no parser warning.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		// Entity offsets refer to the filtered text; the transformer maps them back through the
		// filter deletions so the line is found in the unfiltered text.
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		UnmodifiableList<ShallowEntity> entities = element.getShallowEntitiesWithPreprocessorTokens();
		// At most one incomplete entity is reported per element; null means no incomplete entity
		// was found.
		ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(entities);
		if (incomplete != null) {
			String message = "Incompletely parsed node: " + incomplete.toLocalString();
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
			// The unfiltered offset is turned into a line by the converter built over the
			// element's text.
			int startLine = lineOffsetConverter.getLine(rawStartOffset);

			entries.add(new ParseLogEntry(EParseLogOrigin.PARSER, message, element.getUniformPath(),
					getSchedulingCommit(), startLine));
		}
	}

}
