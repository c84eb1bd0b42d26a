/*
 * Writes a zip export holding one Code Inspector result and one method-include offset, then has
 * CodeInspectorGitImporter write a .sci JSON file beside each given ABAP path in the Git work
 * tree. Reading the files back, the test checks four things. A result on a method include lands in
 * its class's file with a shifted line. The message placeholder is filled in. The finding type id
 * is built from test, code and kind. A file without results still gets an empty array.
 */
package com.melnevo.index.gitbridge.abap.code_inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.gitbridge.ZipToGitImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ZipFile;

/** Tests that Code Inspector results of an export are written beside the ABAP files they belong to. */
class CodeInspectorGitImporterTest {

	/** The method include of a result is mapped to the class file, shifted by the include's offset. */
	@Test
	void writesResultOfMethodIncludeToClassFile(@TempDir Path directory) throws Exception {
		// The include name is used as it stands, padding included, in both XML entries, so the
		// result can be matched to its offset.
		String methodInclude = "ZCL_A=========================CM001";
		File export = directory.resolve("export.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(export))) {
			zip.putNextEntry(new ZipEntry("ci_results_1.xml"));
			// The XML escapes the ampersand, so TEXT reads "&1", which PARAM1 fills.
			zip.write(("<asx><item><INSPECID>I</INSPECID><INSPECVERS>1</INSPECVERS><CIUSER>DEV</CIUSER>"
					+ "<OBJTYPE>CLAS</OBJTYPE><OBJNAME>ZCL_A</OBJNAME><TEST>CL_CI_TEST_FOO</TEST><CODE>0001</CODE>"
					+ "<KIND>W</KIND><ERRCNT>1</ERRCNT><CONSECCNT>0</CONSECCNT><SOBJNAME>" + methodInclude
					+ "</SOBJNAME><SOBJTYPE>PROG</SOBJTYPE><LINE>3</LINE><COL>0</COL>"
					+ "<TEXT>Variable &amp;1 is not used</TEXT><PARAM1>LV_X</PARAM1></item></asx>")
							.getBytes(StandardCharsets.UTF_8));
			// Opening the next zip entry closes the first one, so only this entry needs an
			// explicit closeEntry.
			zip.putNextEntry(new ZipEntry("method_includes.xml"));
			zip.write(("<asx><item><INCNAME>" + methodInclude + "</INCNAME><OFFSET>10</OFFSET>"
					+ "<START_LINE>2</START_LINE></item></asx>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		File workTree = directory.resolve("git").toFile();
		try (ZipToGitImporter importer = new ZipToGitImporter(new CanonicalFile(workTree));
				ZipFile zipFile = new ZipFile(export)) {
			new CodeInspectorGitImporter(importer, zipFile)
					.updateCodeInspectorResultsFiles(List.of("ZPKG/CLAS/ZCL_A/ZCL_A.abap", "ZPKG/PROG/ZREP.abap"));
		}

		CodeInspectorData[] classResults = JsonUtils.deserializeFromJson(
				Files.readString(workTree.toPath().resolve("ZPKG/CLAS/ZCL_A/ZCL_A.sci")), CodeInspectorData[].class);
		assertEquals(1, classResults.length);
		assertEquals(14, classResults[0].getStartLine());
		assertEquals("Variable LV_X is not used", classResults[0].getMessage());
		// The type id joins TEST, CODE and KIND with underscores.
		assertEquals("CL_CI_TEST_FOO_0001_W", classResults[0].getFindingTypeId());
		// ZREP has no results but still gets a .sci file holding an empty JSON array.
		assertEquals("[]", Files.readString(workTree.toPath().resolve("ZPKG/PROG/ZREP.sci")).trim());
	}
}
