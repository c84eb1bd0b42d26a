package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Parses a XML-based listing of ABAP elements to be deleted from the work tree. */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<EDeletedElements> {

	/**
	 * List of elements in deleted XML, in the order of their occurrence in the XML file.
	 */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Flag whether the export is a legacy export */
	private boolean isLegacyExport = false;

	/** Set the XML content string and read records. */
	public DeletedElementsReader(String content) throws GitBridgeException {
		super(content, EDeletedElements.class);

		// Legacy exports have no item tags
		if (!content.contains("<" + EDeletedElements.item.name() + ">")) {
			// Must be set before readRecords, because getRecordElement reads this flag during
			// parsing.
			isLegacyExport = true;
		}

		readRecords();
	}

	/**
	 * List of elements to delete.
	 */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}

	@Override
	protected EDeletedElements getRecordElement() {
		if (isLegacyExport) {
			return EDeletedElements.ZCQSEEXPOBJ;
		}
		return EDeletedElements.item;
	}

	@Override
	protected void processRecord() {
		// Deleted elements carry no DDIC type field, so only the plain object type is used.
		UniqueAbapElementName element = readElementName(EDeletedElements.OBJ_NAME, EDeletedElements.OBJECT);
		deletedObjects.add(element);
	}

}
