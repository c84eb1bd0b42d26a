package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/** Parses a XML-based listing of objects with modified paths. */
public class ChangedPackagePathsReader extends AbapExportXmlTableReaderBase<EChangedPackages> {

	/** List of path pairs. First: old path, Second: renamed path. */
	private final List<Pair<String, String>> fromToPathsList = new ArrayList<Pair<String, String>>();

	/** Set the XML content string and read records. */
	public ChangedPackagePathsReader(String content) throws GitBridgeException {
		super(content, EChangedPackages.class);
		// Records are parsed eagerly, so the path list is complete once construction returns.
		readRecords();
	}

	@Override
	protected EChangedPackages getRecordElement() {
		return EChangedPackages.item;
	}

	@Override
	protected void processRecord() {
		String fromPath = getChildText(EChangedPackages.FROM_PATH);
		String toPath = getChildText(EChangedPackages.TO_PATH);
		// Pairs are kept in file order; either side is null when the tag is missing.
		fromToPathsList.add(new Pair<String, String>(fromPath, toPath));
	}

	/**
	 * Maps modified paths to new paths
	 *
	 * First -> Old Path, Second -> New Path
	 */
	public List<Pair<String, String>> getFromToPathsList() {
		// Returns the live internal list, not a copy.
		return fromToPathsList;
	}

	/**
	 * Whether changed packages are reported.
	 *
	 * @return true if changed packages are reported, false if not
	 */
	public boolean hasChanges() {
		return !fromToPathsList.isEmpty();
	}

}
