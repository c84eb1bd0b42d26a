package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for the SCOV collection dates from the exported XML.
 */
public class ScovCollectionReader extends AbapExportXmlTableReaderBase<EScovCollection> {

	/** Timezone of the SAP system from which the XML data has been exported. */
	private final ZoneOffset sapSystemTimeZone;

	/** Dates of SCOV collections. */
	private final List<Instant> collectionDates = new ArrayList<>();

	/** Constructor. Directly reads the XML file. */
	public ScovCollectionReader(String content, ZoneOffset sapSystemTimeZone) throws GitBridgeException {
		super(content, EScovCollection.class);
		// The time zone must be set before readRecords, since processRecord uses it for every
		// date.
		this.sapSystemTimeZone = sapSystemTimeZone;
		readRecords();
	}

	@Override
	protected EScovCollection getRecordElement() {
		return EScovCollection.item;
	}

	@Override
	protected void processRecord() {
		Instant collectionDate = readDateAndTime(EScovCollection.LOCAL_DATE, EScovCollection.LOCAL_TIME,
				sapSystemTimeZone);
		// Dates are appended in file order with no sorting or duplicate removal.
		collectionDates.add(collectionDate);
	}

	/** Returns the detected SCOV collection dates. */
	public List<Instant> getCollectionDates() {
		return collectionDates;
	}
}
