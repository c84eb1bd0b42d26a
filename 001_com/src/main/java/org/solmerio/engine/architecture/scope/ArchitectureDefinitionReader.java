/*
 * Turns the XML text of an architecture file into an ArchitectureDefinition. The text is parsed
 * with a DOM parser, and the root's attributes become the creation info and the architecture
 * settings. The root's children are then walked twice: the first pass builds the whole component
 * tree, and the second reads the policies, which look up their components by name in that tree.
 * Missing attributes come back as null and fall back to defaults, while malformed numbers or
 * coordinates raise a SolmeRioException.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reads architectures in the XML format written by architecture writers. */
public class ArchitectureDefinitionReader {

	/**
	 * Reads the architecture from the text of the architecture file with the given uniform path.
	 * The name of the architecture and its id are the uniform path.
	 */
	public static ArchitectureDefinition read(String uniformPath, String text) throws SolmeRioException {
		// Parser failures arrive here already wrapped in a SolmeRioException that names the
		// uniform path.
		Element root = parse(uniformPath, text);
		ArchitectureCreationModificationInfo info = new ArchitectureCreationModificationInfo(
				getAttribute(root, EArchitectureIOAttribute.CREATED_BY),
				getLongAttribute(root, EArchitectureIOAttribute.CREATION_DATE),
				getAttribute(root, EArchitectureIOAttribute.LAST_MODIFIED_BY),
				getLongAttribute(root, EArchitectureIOAttribute.MODIFICATION_DATE));
		// VIOLATIONS is used when the attribute is absent; otherwise the text is upper-cased for
		// valueOf, so "violations" gives VIOLATIONS, and a value that names no constant makes
		// valueOf throw.
		EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS;
		String findingCreationText = getAttribute(root, EArchitectureIOAttribute.FINDING_CREATION);
		if (findingCreationText != null) {
			findingCreation = EFindingCreationType.valueOf(findingCreationText.toUpperCase(Locale.ENGLISH));
		}
		// Boolean.parseBoolean yields false for a missing attribute (null) and for anything other
		// than "true" in any case; null scope patterns become "" in the constructor.
		ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath,
				Boolean.parseBoolean(getAttribute(root, EArchitectureIOAttribute.FILE_BASED)), findingCreation,
				getAttribute(root, EArchitectureIOAttribute.SCOPE_INCLUDE),
				getAttribute(root, EArchitectureIOAttribute.SCOPE_EXCLUDE), info);
		architecture.setId(uniformPath);

		// All components, nested ones included, must exist before any policy is read, because
		// readPolicy resolves names against the finished tree; a policy element placed before its
		// components in the file still works.
		for (Element child : childElements(root)) {
			if (EArchitectureIOElement.fromXmlName(child.getTagName()) == EArchitectureIOElement.COMPONENT) {
				architecture.addSubComponent(readComponent(child));
			}
		}
		for (Element child : childElements(root)) {
			// Unknown tags give null from fromXmlName, and getPolicyType maps null and non-policy
			// elements such as components to null, so they are skipped here.
			EPolicyType policyType = getPolicyType(EArchitectureIOElement.fromXmlName(child.getTagName()));
			if (policyType != null) {
				readPolicy(architecture, child, policyType);
			}
		}
		return architecture;
	}

	/** Parses the text and returns the root element. */
	private static Element parse(String uniformPath, String text) throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings keep the parser from loading an external DTD and from expanding
			// entity references.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// The text is already a String, so it is read through a StringReader as characters
			// rather than decoded from bytes.
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
			return document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read architecture " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Reads a component and its sub components. */
	private static ComponentNode readComponent(Element element) throws SolmeRioException {
		// A missing pos or dim gives (0,0), a missing stereotype gives NONE, and a missing name
		// stays null.
		ComponentNode component = new ComponentNode(getAttribute(element, EArchitectureIOAttribute.NAME),
				parsePoint(getAttribute(element, EArchitectureIOAttribute.POS)),
				parseDimension(getAttribute(element, EArchitectureIOAttribute.DIM)),
				parseStereotype(getAttribute(element, EArchitectureIOAttribute.STEREOTYPE)));
		for (Element child : childElements(element)) {
			EArchitectureIOElement type = EArchitectureIOElement.fromXmlName(child.getTagName());
			if (type == EArchitectureIOElement.COMMENT) {
				component.setDescription(child.getTextContent());
			} else if (type == EArchitectureIOElement.CODE_MAPPING) {
				String regex = getAttribute(child, EArchitectureIOAttribute.REGEX);
				// TYPE is compared to "exclude" ignoring case; any other value, or no TYPE at all,
				// adds an include mapping.
				if ("exclude".equalsIgnoreCase(getAttribute(child, EArchitectureIOAttribute.TYPE))) {
					component.addExcludeRegex(regex);
				} else {
					component.addIncludeRegex(regex);
				}
			} else if (type == EArchitectureIOElement.COMPONENT) {
				// Recursion builds the nested components; addSubComponent also sets the child's
				// parent, which isWithin relies on.
				component.addSubComponent(readComponent(child));
			}
		}
		return component;
	}

	/** Reads a policy and registers it with its components. */
	private static void readPolicy(ArchitectureDefinition architecture, Element element, EPolicyType type)
			throws SolmeRioException {
		String from = getAttribute(element, EArchitectureIOAttribute.FROM);
		String to = getAttribute(element, EArchitectureIOAttribute.TO);
		// The lookup walks the components below the root in pre-order and returns the first one
		// whose name matches.
		ComponentNode source = architecture.getComponentByName(from);
		ComponentNode target = architecture.getComponentByName(to);
		// A single policy that names an unknown component fails the whole read.
		if (source == null || target == null) {
			throw new SolmeRioException("Policy from " + from + " to " + to + " names unknown components");
		}
		DependencyPolicy policy = new DependencyPolicy(source, target, type,
				parsePoints(getAttribute(element, EArchitectureIOAttribute.POINTS)));
		for (Element child : childElements(element)) {
			if (EArchitectureIOElement.fromXmlName(child.getTagName()) == EArchitectureIOElement.DEPENDENCY) {
				policy.addToleratedTypeDependency(new TypeDependency(
						getAttribute(child, EArchitectureIOAttribute.SOURCE),
						getAttribute(child, EArchitectureIOAttribute.TARGET)));
			}
		}
		// The policy is registered only after its tolerated dependencies are added; from then on
		// the source component lists it, so getSortedPolicies finds it.
		policy.registerWithComponents();
	}

	/** Returns the policy type of the element or {@code null} if it is no policy. */
	private static EPolicyType getPolicyType(EArchitectureIOElement element) {
		if (element == null) {
			return null;
		}
		switch (element) {
		case ALLOW:
			return EPolicyType.ALLOW;
		case DENY:
			return EPolicyType.DENY;
		case TOLERATE:
			// The file's tolerate element corresponds to the explicit-tolerance policy type.
			return EPolicyType.TOLERATE_EXPLICIT;
		default:
			return null;
		}
	}

	/** Returns the child elements. */
	private static List<Element> childElements(Element element) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		// getChildNodes also returns text, whitespace and comment nodes; only Element nodes are
		// kept.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/** Returns the attribute or {@code null} if it is missing. */
	private static String getAttribute(Element element, EArchitectureIOAttribute attribute) {
		// DOM getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
		// missing (null) from empty.
		if (!element.hasAttribute(attribute.getXmlName())) {
			return null;
		}
		return element.getAttribute(attribute.getXmlName());
	}

	/** Returns the attribute as long or {@code null} if it is missing. */
	private static Long getLongAttribute(Element element, EArchitectureIOAttribute attribute)
			throws SolmeRioException {
		String value = getAttribute(element, attribute);
		// An empty value counts as missing; the value is trimmed, so " 1700 " parses to 1700.
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid number for " + attribute.getXmlName() + ": " + value, e);
		}
	}

	/** Parses the stereotype (lower case in the file). */
	private static EStereotype parseStereotype(String value) {
		if (value == null || value.isEmpty()) {
			return EStereotype.NONE;
		}
		// The file stores the name in lower case, so "none" becomes NONE.
		return EStereotype.valueOf(value.toUpperCase(Locale.ENGLISH));
	}

	/** Parses "x,y" to a point; a missing value gives (0,0). */
	private static Point parsePoint(String value) throws SolmeRioException {
		// For example, "10,20" gives (10,20), "10" or "1,2,3" throws, and null or blank gives
		// (0,0).
		int[] numbers = parseNumbers(value);
		if (numbers.length == 0) {
			return new Point(0, 0);
		}
		if (numbers.length != 2) {
			throw new SolmeRioException("Expected x,y but was " + value);
		}
		return new Point(numbers[0], numbers[1]);
	}

	/** Parses "width,height" to a dimension; a missing value gives (0,0). */
	private static Dimension parseDimension(String value) throws SolmeRioException {
		int[] numbers = parseNumbers(value);
		if (numbers.length == 0) {
			return new Dimension(0, 0);
		}
		if (numbers.length != 2) {
			throw new SolmeRioException("Expected width,height but was " + value);
		}
		return new Dimension(numbers[0], numbers[1]);
	}

	/** Parses "x,y,x,y,..." to points. */
	private static List<Point> parsePoints(String value) throws SolmeRioException {
		int[] numbers = parseNumbers(value);
		// For example, "0,0,5,7" gives (0,0) and (5,7), "1,2,3" throws because the count is odd,
		// and null gives an empty list.
		if (numbers.length % 2 != 0) {
			throw new SolmeRioException("Expected pairs of coordinates but was " + value);
		}
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < numbers.length; i += 2) {
			points.add(new Point(numbers[i], numbers[i + 1]));
		}
		return points;
	}

	/** Parses comma-separated integers; {@code null} or empty gives none. */
	private static int[] parseNumbers(String value) throws SolmeRioException {
		if (value == null || value.trim().isEmpty()) {
			return new int[0];
		}
		// Each part is trimmed, so "10, 20" works; String.split drops trailing empty parts, so
		// "1,2," yields two numbers, while "1,,2" has an empty middle part that fails to parse and
		// is wrapped below.
		String[] parts = value.split(",");
		int[] numbers = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid coordinates: " + value, e);
		}
		return numbers;
	}
}
