package org.solmerio.engine.dotnet.stylecop;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Knows the rules of the bundled StyleCop executor. They are read from the resource
 * {@value #RULES_RESOURCE} beside this class (where the executor's native libraries lie as well),
 * which holds the rule definitions in the format of StyleCop analyzers:
 * {@code <SourceAnalyzer><Rules><RuleGroup Name="Naming Rules"><Rule Name="ElementMustBeginWithUpperCaseLetter" CheckId="SA1300"><Context>...</Context><Description>...</Description></Rule>...}.
 * Rules outside a rule group get an empty group.
 */
public class StyleCopRuleManager {

	/** The resource with the rule definitions. */
	public static final String RULES_RESOURCE = "stylecop-rules.xml";

	/** The instance, created on first use. */
	private static StyleCopRuleManager instance;

	/** The rules in the order of the definitions. */
	private final List<RuleDescription> rules = new ArrayList<>();

	/** Constructor. Reads the rule definitions. */
	private StyleCopRuleManager(InputStream rulesDefinition) throws SolmeRioException {
		// The stream is closed here even if parsing fails, so the caller hands over ownership of
		// it.
		try (InputStream stream = rulesDefinition) {
			Document document = XMLUtils.parse(new InputSource(stream));
			// Rules at any depth are read in document order, which fixes the order of getRules().
			for (Element ruleElement : XMLUtils.elementNodes(document.getElementsByTagName("Rule"))) {
				String group = "";
				// Only the direct parent is checked, so a rule nested deeper inside a group gets
				// the group "".
				if (ruleElement.getParentNode() instanceof Element
						&& "RuleGroup".equals(((Element) ruleElement.getParentNode()).getTagName())) {
					group = ((Element) ruleElement.getParentNode()).getAttribute("Name");
				}
				rules.add(new RuleDescription(ruleElement.getAttribute("CheckId"), ruleElement.getAttribute("Name"),
						group, getChildText(ruleElement, "Description")));
			}
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Cannot read the StyleCop rule definitions: " + e.getMessage(), e);
		}
	}

	/** Returns the trimmed text of the named child, empty if there is none. */
	private static String getChildText(Element element, String childName) {
		Element child = XMLUtils.getNamedChild(element, childName);
		if (child == null) {
			return "";
		}
		return child.getTextContent().trim();
	}

	/** Returns the instance; the rule definitions are read on the first call. */
	public static synchronized StyleCopRuleManager getInstance() throws SolmeRioException {
		// Synchronized so the definitions are read only once even with concurrent first calls. A
		// failed read leaves the instance null, so the next call tries again.
		if (instance == null) {
			// A missing resource fails with a message naming it.
			if (!Resource.exists(StyleCopRuleManager.class, RULES_RESOURCE)) {
				throw new SolmeRioException("StyleCop rule definitions " + RULES_RESOURCE + " not found.");
			}
			instance = new StyleCopRuleManager(Resource.of(StyleCopRuleManager.class, RULES_RESOURCE).getAsStream());
		}
		return instance;
	}

	/** Returns the rules. */
	public List<RuleDescription> getRules() {
		// A read-only view. The list is filled only in the constructor.
		return Collections.unmodifiableList(rules);
	}

	/** Description of a StyleCop rule. */
	public static class RuleDescription {

		/** The id, e.g. "SA1300". */
		private final String id;

		/** The name, e.g. "ElementMustBeginWithUpperCaseLetter". */
		private final String name;

		/** The group, e.g. "Naming Rules". */
		private final String group;

		/** The description. */
		private final String description;

		/** Constructor. */
		public RuleDescription(String id, String name, String group, String description) {
			this.id = id;
			this.name = name;
			this.group = group;
			this.description = description;
		}

		/** @see #id */
		public String getId() {
			return id;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #group */
		public String getGroup() {
			return group;
		}

		/** @see #description */
		public String getDescription() {
			return description;
		}

		/**
		 * Returns the name as words, only the first capitalized, e.g. "Element must begin with upper
		 * case letter".
		 */
		public String getPrettyName() {
			StringBuilder prettyName = new StringBuilder();
			for (int i = 0; i < name.length(); i++) {
				char character = name.charAt(i);
				// Each uppercase letter after the first starts a new word. It stays uppercase only
				// if the next character is uppercase too, e.g. "UseIOStream" gives "Use I O
				// stream" and "PartA" gives "Part a".
				if (i > 0 && Character.isUpperCase(character)) {
					prettyName.append(' ');
					if (i + 1 >= name.length() || !Character.isUpperCase(name.charAt(i + 1))) {
						character = Character.toLowerCase(character);
					}
				}
				prettyName.append(character);
			}
			return prettyName.toString();
		}
	}
}
