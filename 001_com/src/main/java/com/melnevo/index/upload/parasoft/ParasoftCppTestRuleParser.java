package com.melnevo.index.upload.parasoft;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rules that a Parasoft C/C++test report lists (the <code>Rule</code> elements of its rules list, with
 * <code>id</code>, <code>desc</code> and <code>sev</code>) and joins the variants of a rule.
 */
public class ParasoftCppTestRuleParser {

	/** The trailing variant letter of a Parasoft rule id. */
	private static final Pattern VARIANT_SUFFIX = Pattern.compile("_[a-z]$");

	/** Returns the rules of the report by their id. */
	public Map<String, ParasoftCppTestRule> parse(String report) throws SAXException, IOException {
		// Keeps the rules in the order the report first names them.
		Map<String, ParasoftCppTestRule> rules = new LinkedHashMap<>();
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				String parasoftId = attributes.getValue("id");
				// Elements other than Rule, and Rule elements without id, are skipped.
				if (!"Rule".equals(qName) || parasoftId == null) {
					return;
				}
				// Drops one trailing underscore and lowercase letter, so MISRA2004-12_1_a and
				// MISRA2004-12_1_b both become MISRA2004-12_1.
				String id = VARIANT_SUFFIX.matcher(parasoftId).replaceFirst("");
				// The first variant seen fixes description and severity of the joined rule; later
				// variants only add their ids.
				rules.computeIfAbsent(id, ruleId -> new ParasoftCppTestRule(ruleId,
						attributes.getValue("desc"),
						parseSeverity(attributes.getValue("sev")))).addParasoftRuleId(parasoftId);
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// No external entities or DTDs are loaded, so parsing the report reads no other files
			// or URLs.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new InputSource(new StringReader(report)), handler);
		} catch (ParserConfigurationException e) {
			// Configuration failures are rethrown as SAXException to keep the method's signature.
			throw new SAXException(e);
		}
		return rules;
	}

	/** Parses a severity, taking a missing or invalid one as the lowest. */
	private static int parseSeverity(String severity) {
		try {
			return Integer.parseInt(severity);
		} catch (NumberFormatException e) {
			// A missing attribute (null) also throws NumberFormatException here, so it becomes 5
			// too.
			return 5;
		}
	}
}
