/*
 * Builds a zip export of ABAP sources, imports it into a Git work tree through ZipToGitImporter
 * and AbapWorkTreeManager, then moves a class and deletes an include. The manager maps element
 * names to work-tree paths: extractZipAndUpdateWorkTreeMap fills the map, moveElement and
 * removeElementsFromWorkTree change it, and getWorkTreePaths reads it. The calls therefore come in
 * that order, and the final checks cover both the map and the files on disk.
 */
package com.melnevo.index.gitbridge.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.gitbridge.ZipToGitImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ZipFile;

/** Tests the work tree of ABAP exports: elements are found, moved and deleted by their exported paths. */
class AbapWorkTreeManagerTest {

	/** The sources of an export move to the package of moved.xml and are deleted by element name. */
	@Test
	void movesAndDeletesExportedElements(@TempDir Path directory) throws Exception {
		// Every entry holds the same one-line body because only the paths matter; the leading
		// sources/ does not appear in the work-tree paths checked below.
		File export = directory.resolve("export.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(export))) {
			for (String entry : Arrays.asList("sources/ZPKG/PROG/ZREP.abap", "sources/ZPKG/CLAS/ZCL_A/ZCL_A.abap",
					"sources/ZPKG/FUGR/ZFG/LZFGTOP.abap", "sources/ZPKG/FUGR/ZFG/SAPLZFG.abap")) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write("WRITE 'x'.".getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		File workTree = directory.resolve("git").toFile();
		try (ZipToGitImporter importer = new ZipToGitImporter(new CanonicalFile(workTree));
				ZipFile zipFile = new ZipFile(export)) {
			AbapWorkTreeManager manager = new AbapWorkTreeManager(importer);
			// The manager must extract the zip and fill its path map before any move or removal
			// can find an element.
			importer.add(manager.extractZipAndUpdateWorkTreeMap(zipFile));

			// The XML names class ZCL_A and gives ZNEW/ZSUB as its new package path.
			MovedElementsReader moves = new MovedElementsReader("<asx><item><OBJECT>CLAS</OBJECT>"
					+ "<OBJ_NAME>ZCL_A</OBJ_NAME><NEW_PACKAGE_PATH>ZNEW/ZSUB</NEW_PACKAGE_PATH></item></asx>");
			for (ElementMove move : moves.getMoves()) {
				manager.moveElement(move, move.getElement());
			}
			UniqueAbapElementName topInclude = new UniqueAbapElementName("LZFGTOP", EAbapObjectType.FUGR);
			// The result is true because the include named here exists in the tree and is removed.
			assertTrue(manager.removeElementsFromWorkTree(List.of(topInclude)));

			// Four names give three paths: the removed include has none, the class path now starts
			// with ZNEW/ZSUB, and the rest keep the order of the requested names.
			assertEquals(List.of("ZNEW/ZSUB/CLAS/ZCL_A/ZCL_A.abap", "ZPKG/PROG/ZREP.abap", "ZPKG/FUGR/ZFG/SAPLZFG.abap"),
					manager.getWorkTreePaths(List.of(new UniqueAbapElementName("ZCL_A", EAbapObjectType.CLAS),
							new UniqueAbapElementName("ZREP", EAbapObjectType.PROG), topInclude,
							new UniqueAbapElementName("SAPLZFG", EAbapObjectType.FUGR))));
			// The move and the deletion change the files on disk, not only the manager's map.
			assertTrue(new File(workTree, "ZNEW/ZSUB/CLAS/ZCL_A/ZCL_A.abap").isFile());
			assertFalse(new File(workTree, "ZPKG/FUGR/ZFG/LZFGTOP.abap").exists());
		}
	}
}
