package org.solmerio.engine.commons.csv;

import java.util.List;

/** CSV parser that yields each row as the list of its cells. */
public class CsvStringListParser extends CSVParserBase<List<String>> {

	/** Constructor. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected List<String> parseRow(List<String> cells) {
		// Each row is already a fresh list without nulls, so it can be returned as it is.
		return cells;
	}
}
