package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Reader for the moved elements from the abapGit export XML. */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<EMovedElements> {

	/** Detected element moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Constructor. Directly reads moves from the provided content. */
	public MovedElementsReader(String content) throws GitBridgeException {
		super(content, EMovedElements.class);
		readRecords();
	}

	@Override
	protected EMovedElements getRecordElement() {
		return EMovedElements.item;
	}

	@Override
	protected void processRecord() {
		// Moves are collected in file order; duplicates for the same element are all kept.
		UniqueAbapElementName element = readElementName(EMovedElements.OBJ_NAME, EMovedElements.OBJECT);
		// The package path is normalized by ElementMove to end with a separator.
		ElementMove move = new ElementMove(element, getChildText(EMovedElements.NEW_PACKAGE_PATH));
		moves.add(move);
	}

	public List<ElementMove> getMoves() {
		return moves;
	}

	public boolean hasMoves() {
		return !moves.isEmpty();
	}
}
