package org.solmerio.engine.architecture.assessment;

import java.io.OutputStream;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;

/**
 * Base class for writers of architectures in the XML format: writes the root element, the
 * component tree (with code mappings and comments) and the explicit policies. Subclasses decide
 * about the root element and the details written.
 */
public abstract class ArchitectureWriterBase {

	/** The architecture to write. */
	protected final ArchitectureDefinition architecture;

	/** The XML writer. */
	private final XMLStreamWriter writer;

	/** Constructor. */
	protected ArchitectureWriterBase(OutputStream outputStream, ArchitectureDefinition architecture) {
		this.architecture = architecture;
		try {
			// Encoding to UTF-8 matches the declaration written in writeArchitecture, so the bytes
			// agree with the header of the file.
			this.writer = XMLOutputFactory.newFactory().createXMLStreamWriter(outputStream, "UTF-8");
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Could not create XML writer: " + e.getMessage(), e);
		}
	}

	/** Writes the attributes of the root element. */
	protected abstract void writeArchitectureAttributes();

	/** Returns the root element. */
	protected abstract EArchitectureIOElement getArchitectureType();

	/** Writes the code mappings of the component. */
	protected abstract void writeCodeMappings(ComponentNode component);

	/** Writes the description of the component. */
	protected abstract void writeComment(ComponentNode component);

	/** Writes the tolerated dependencies of the policy. */
	protected abstract void writeDependencies(DependencyPolicy policy);

	/** Writes information about the export (as comment). */
	protected abstract void writeExportInformation();

	/** Writes the architecture. */
	public void writeArchitecture() {
		try {
			writer.writeStartDocument("UTF-8", "1.0");
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
		// This is called before the root element is opened, so subclasses may only write comments
		// here, not attributes or elements.
		writeExportInformation();
		openElement(getArchitectureType());
		// StAX accepts attributes only directly after the start element, before any child content,
		// so this must follow openElement immediately.
		writeArchitectureAttributes();
		for (ComponentNode component : architecture.getSubComponents()) {
			writeComponent(component);
		}
		for (DependencyPolicy policy : architecture.getSortedPolicies()) {
			// Only explicit policies are written. The reader knows only the allow, deny and
			// tolerate elements.
			if (!policy.isImplicit()) {
				writePolicy(policy);
			}
		}
		// closeElement uses its argument only for the error message. writeEndElement closes
		// whatever was opened last, so every open needs exactly one matching close.
		closeElement(getArchitectureType());
		try {
			writer.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
	}

	/** Writes a component and its sub components. */
	private void writeComponent(ComponentNode component) {
		openElement(EArchitectureIOElement.COMPONENT);
		// The attributes must come before the comment, the code mappings and the sub components,
		// because attributes are rejected once child content exists.
		writeComponentAttributes(component);
		writeComment(component);
		writeCodeMappings(component);
		for (ComponentNode subComponent : component.getSubComponents()) {
			writeComponent(subComponent);
		}
		closeElement(EArchitectureIOElement.COMPONENT);
	}

	/** Writes the attributes of a component (its name). */
	protected void writeComponentAttributes(ComponentNode component) {
		addAttribute(EArchitectureIOAttribute.NAME, component.getName());
	}

	/** Writes a policy. */
	private void writePolicy(DependencyPolicy policy) {
		EArchitectureIOElement element = getPolicyElement(policy);
		openElement(element);
		writePolicyAttributes(policy);
		writeDependencies(policy);
		closeElement(element);
	}

	/** Returns the element of the policy's type. */
	private static EArchitectureIOElement getPolicyElement(DependencyPolicy policy) {
		switch (policy.getType()) {
		case ALLOW:
			return EArchitectureIOElement.ALLOW;
		case DENY:
			return EArchitectureIOElement.DENY;
		case TOLERATE_EXPLICIT:
			return EArchitectureIOElement.TOLERATE;
		default:
			// A new policy type needs an element here and a matching case in the reader's
			// getPolicyType, or writing fails here.
			throw new AssertionError("Unknown policy type " + policy.getType());
		}
	}

	/** Writes the attributes of a policy (source and target component). */
	protected void writePolicyAttributes(DependencyPolicy policy) throws AssertionError {
		addAttribute(EArchitectureIOAttribute.FROM, policy.getSource().getName());
		addAttribute(EArchitectureIOAttribute.TO, policy.getTarget().getName());
	}

	/** Writes a tolerated dependency. */
	protected void writeDependency(String source, String target) {
		openElement(EArchitectureIOElement.DEPENDENCY);
		addAttribute(EArchitectureIOAttribute.SOURCE, source);
		addAttribute(EArchitectureIOAttribute.TARGET, target);
		closeElement(EArchitectureIOElement.DEPENDENCY);
	}

	/** Opens an element. */
	protected void openElement(EArchitectureIOElement element) {
		try {
			writer.writeStartElement(element.getXmlName());
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
	}

	/** Closes the element opened last. */
	protected void closeElement(EArchitectureIOElement element) {
		try {
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing " + element.getXmlName() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds an attribute to the element opened last. Enum values are written in lower case;
	 * {@code null} values are not written.
	 */
	protected void addAttribute(EArchitectureIOAttribute attribute, Object value) {
		if (value == null) {
			return;
		}
		String text = value.toString();
		// Enum constants are written by name in lower case, e.g. ECodeMappingType.EXCLUDE becomes
		// "exclude". The reader compares that value case-insensitively.
		if (value instanceof Enum<?>) {
			text = ((Enum<?>) value).name().toLowerCase(Locale.ENGLISH);
		}
		try {
			writer.writeAttribute(attribute.getXmlName(), text);
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
	}

	/** Adds text to the element opened last. */
	protected void addText(String text) {
		try {
			writer.writeCharacters(text);
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
	}

	/** Adds a comment. */
	protected void addComment(String comment) {
		try {
			// XML comments may not contain "--", so each occurrence is split, e.g. "a--b" becomes
			// "a- -b".
			writer.writeComment(comment.replace("--", "- -"));
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Writing architecture failed: " + e.getMessage(), e);
		}
	}

	/** Flushes and closes the writer (not the underlying stream). */
	public void close() {
		try {
			// Flushing first makes buffered output reach the stream. Closing an XMLStreamWriter
			// leaves the underlying stream open, so the caller still owns it.
			writer.flush();
			writer.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Closing architecture writer failed: " + e.getMessage(), e);
		}
	}
}
