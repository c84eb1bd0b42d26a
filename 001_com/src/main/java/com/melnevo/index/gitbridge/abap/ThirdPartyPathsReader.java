package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.PrintWriter;

import org.solmerio.engine.abap.EThirdPartyObjectPathFields;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Reads a list of third party objects and their path from the exported XML
 * and writes them into a semicolon separated file.
 */
public class ThirdPartyPathsReader extends AbapExportXmlTableReaderBase<EThirdPartyObjectPathFields> {

	/**
	 * Stream to which the third-party listing is written.
	 */
	private final PrintWriter writer;

	/** Constructor. */
	private ThirdPartyPathsReader(String content, PrintWriter outputWriter) {
		// Instances are only made through readFromZipAndWriteCsv, which reads all records at once.
		super(content, EThirdPartyObjectPathFields.class);
		this.writer = outputWriter;
	}

	/** Read object paths from the given zip file and write them to writer. */
	public static void readFromZipAndWriteCsv(String inputFilename, ZipFile zipFile, PrintWriter outputWriter)
			throws GitBridgeException {
		String content = AbapGitImporterUtils.readXmlContent(zipFile, inputFilename);
		new ThirdPartyPathsReader(content, outputWriter).readRecords();
	}

	@Override
	protected EThirdPartyObjectPathFields getRecordElement() {
		return EThirdPartyObjectPathFields.item;
	}

	@Override
	protected void processRecord() {
		// Fields are written unescaped, so a semicolon inside a value shifts the columns; a null
		// child text prints as "null".
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJTYPE));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJNAME));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.PATH));
		// A plain "\n" keeps line endings the same on every platform, unlike println.
		writer.print("\n");
	}
}
