package org.solmerio.engine.commons.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Base class of CSV parsers: reads the header line and all further rows, and converts each row
 * with {@link #parseRow(List)}. The parsed rows can then be iterated.
 */
public abstract class CSVParserBase<T> implements Iterable<T> {

	/** The configuration of the CSV format. */
	private final Configuration configuration;

	/** The header (column names). */
	private final List<String> header = new ArrayList<>();

	/** The parsed rows. */
	private final List<T> rows = new ArrayList<>();

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/** Converts a row (its cells, never {@code null}) to the parsed type. */
	protected abstract T parseRow(List<String> cells);

	/** Parses the CSV read from the reader, wrapping I/O and format errors. */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		// Earlier results are discarded first, so the parser can be reused. A failed parse leaves
		// only the rows read before the error.
		header.clear();
		rows.clear();
		CsvPreference preference = new CsvPreference.Builder(configuration.quoteChar, configuration.delimiterChar,
				"\n").build();
		try (CsvListReader csvReader = new CsvListReader(reader, preference)) {
			List<String> headerCells = csvReader.read();
			// Empty input is no error: it gives an empty header and no rows.
			if (headerCells == null) {
				return;
			}
			// The CSV reader gives null for empty cells, and here they become "". This way
			// parseRow never sees a null cell.
			header.addAll(withoutNulls(headerCells));
			for (List<String> cells = csvReader.read(); cells != null; cells = csvReader.read()) {
				rows.add(parseRow(withoutNulls(cells)));
			}
		} catch (IOException | RuntimeException e) {
			throw new SolmeRioException("Could not parse CSV: " + e.getMessage(), e);
		}
	}

	/** Returns the cells with empty strings in place of {@code null}. */
	private static List<String> withoutNulls(List<String> cells) {
		List<String> result = new ArrayList<>(cells.size());
		for (String cell : cells) {
			if (cell == null) {
				result.add("");
			} else {
				result.add(cell);
			}
		}
		return result;
	}

	/** Returns the header (column names). */
	public List<String> getHeader() {
		return Collections.unmodifiableList(header);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(rows).iterator();
	}

	/** The configuration of the CSV format. */
	public static class Configuration {

		/** The character separating cells. */
		private char delimiterChar = ',';

		/** The character quoting cells. */
		private final char quoteChar = '"';

		/** @see #delimiterChar */
		public void setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
		}
	}
}
