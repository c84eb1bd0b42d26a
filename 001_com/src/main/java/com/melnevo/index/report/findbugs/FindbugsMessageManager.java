package com.melnevo.index.report.findbugs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import edu.umd.cs.findbugs.Version;

/**
 * The rules of FindBugs/SpotBugs with their category and descriptions, read from the bug pattern definitions
 * (<code>findbugs.xml</code>) and messages (<code>messages.xml</code>) that SpotBugs ships.
 */
public class FindbugsMessageManager {

	/** The singleton instance. */
	private static FindbugsMessageManager instance;

	/** Readable category by rule id. */
	private final Map<String, String> categories = new HashMap<>();

	/** Short description by rule id. */
	private final Map<String, String> shortDescriptions = new HashMap<>();

	/** Detailed description (HTML) by rule id. */
	private final Map<String, String> detailedDescriptions = new HashMap<>();

	/**
	 * Messages are read first because their category descriptions are needed to map each pattern's
	 * category code.
	 */
	private FindbugsMessageManager() throws SolmeRioException {
		Document patterns = read("/findbugs.xml");
		Document messages = read("/messages.xml");

		Map<String, String> categoryDescriptions = new HashMap<>();
		for (Element category : elements(messages, "BugCategory")) {
			categoryDescriptions.put(category.getAttribute("category"), childText(category, "Description"));
		}
		for (Element pattern : elements(messages, "BugPattern")) {
			String type = pattern.getAttribute("type");
			shortDescriptions.put(type, childText(pattern, "ShortDescription"));
			detailedDescriptions.put(type, childText(pattern, "Details"));
		}
		for (Element pattern : elements(patterns, "BugPattern")) {
			String category = pattern.getAttribute("category");
			// A category code without a BugCategory description in messages.xml is kept as the
			// readable category.
			categories.put(pattern.getAttribute("type"), categoryDescriptions.getOrDefault(category, category));
		}
		// Rules without a message are dropped, so every id from getRuleIds also has a short
		// description.
		categories.keySet().retainAll(shortDescriptions.keySet());
	}

	/** Returns the singleton instance. */
	public static synchronized FindbugsMessageManager getInstance() throws SolmeRioException {
		// If the constructor throws, instance stays null and the next call tries to read the
		// resources again.
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	/** Returns the ids of all rules. */
	public Set<String> getRuleIds() {
		return new TreeSet<>(categories.keySet());
	}

	/** Returns the readable category of the rule, e.g. "Correctness". */
	public String getCategory(String ruleId) throws SolmeRioException {
		return get(categories, ruleId);
	}

	/**
	 * Returns the short description of the rule; the rule id for a rule outside SpotBugs' core (e.g. of a
	 * plug-in such as find-sec-bugs).
	 */
	public String getShortDescription(String ruleId) {
		// Unlike the category and detailed description, an unknown id gives no exception here.
		return shortDescriptions.getOrDefault(ruleId, ruleId);
	}

	/** Returns the detailed description of the rule (HTML). */
	public String getDetailedDescription(String ruleId) throws SolmeRioException {
		return get(detailedDescriptions, ruleId);
	}

	/**
	 * An unknown id is an error rather than null, so callers never receive null from this lookup.
	 */
	private static String get(Map<String, String> map, String ruleId) throws SolmeRioException {
		String value = map.get(ruleId);
		if (value == null) {
			throw new SolmeRioException("Unknown FindBugs rule: " + ruleId);
		}
		return value;
	}

	/** Reads one of SpotBugs' XML resources. */
	private static Document read(String resource) throws SolmeRioException {
		// The leading slash makes this an absolute name, looked up through the class loader of
		// SpotBugs' Version class.
		try (InputStream in = Version.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new SolmeRioException("SpotBugs resource not found: " + resource);
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new SolmeRioException("Could not read SpotBugs resource " + resource, e);
		}
	}

	private static List<Element> elements(Document document, String name) {
		NodeList nodes = document.getElementsByTagName(name);
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static String childText(Element element, String name) {
		// getElementsByTagName searches all descendants, not only direct children; the first match
		// in document order is used.
		NodeList children = element.getElementsByTagName(name);
		if (children.getLength() == 0) {
			// A missing child yields an empty text rather than null.
			return "";
		}
		return children.item(0).getTextContent().trim();
	}
}
