package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Parses XML, applies {@link IXmlMigration}s to the document in their order and writes it back. */
public class XMLMigrator implements IXmlMigrator {

	/** The migrations to apply, in order. */
	private final List<IXmlMigration> migrations;

	/** Constructor. */
	public XMLMigrator(IXmlMigration... migrations) {
		// Arrays.asList wraps the array, and the other constructor copies it, so later changes to
		// the array do not apply.
		this(Arrays.asList(migrations));
	}

	/** Constructor. */
	public XMLMigrator(List<? extends IXmlMigration> migrations) {
		this.migrations = new ArrayList<>(migrations);
	}

	@Override
	public String migrate(String xml) throws MigrationException {
		Document document = parse(xml);
		// All steps share one parsed document, so the XML is parsed and printed once, however many
		// steps there are.
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
		return print(document);
	}

	/** Parses the given XML into a document. */
	public static Document parse(String xml) throws MigrationException {
		try {
			// Parse errors are wrapped, so callers handle only MigrationException.
			return XMLUtils.parse(XMLUtils.toInputSource(xml));
		} catch (SAXException | IOException e) {
			throw new MigrationException("Could not parse XML: " + e.getMessage(), e);
		}
	}

	/** Writes the given document as XML text, without XML declaration. */
	public static String print(Document document) throws MigrationException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new MigrationException("Could not write XML: " + e.getMessage(), e);
		}
	}
}
