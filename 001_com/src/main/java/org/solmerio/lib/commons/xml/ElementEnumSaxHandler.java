package org.solmerio.lib.commons.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX handler for documents whose elements of interest are described by an enum. Element names are
 * matched against the enum constant names ignoring case (e.g. "TestRun" matches TESTRUN). Parsing starts
 * expecting the start element; each matched element determines via {@link IElementEnum#nextElements()}
 * which elements are expected next. Elements that are not expected are skipped, but their content is still
 * searched. Registered {@link ElementHandler}s are notified about the matched elements.
 */
public class ElementEnumSaxHandler<E extends Enum<E> & ElementEnumSaxHandler.IElementEnum<E>> extends OfflineSaxHandlerBase {

	/** An enum of element names. */
	public interface IElementEnum<E extends Enum<E>> {

		/** Returns the elements that may follow this element. */
		EnumSet<E> nextElements();
	}

	/** Receives the start and end of matched elements. Both callbacks ignore the element by default. */
	public abstract static class ElementHandler<E> {

		/** Called at the start of a matched element. Does nothing unless overridden. */
		public void onStartElement(E element, Attributes attributes) throws SAXException {
			// elements are ignored unless a subclass handles them
		}

		/** Called at the end of a matched element. Does nothing unless overridden. */
		public void onEndElement(E element) throws SAXException {
			// elements are ignored unless a subclass handles them
		}
	}

	/** An element handler that also receives the text content of the matched element. */
	public abstract static class TextElementHandler<E> extends ElementHandler<E> {

		/** Called at the end of a matched element with its (trimmed) text content, before {@link #onEndElement}. */
		public void onText(E element, String text) throws SAXException {
			// text is ignored unless a subclass handles it
		}
	}

	/** A matched element that is still open, with its depth and collected text. */
	private final class OpenElement {

		/** The element. */
		private final E element;

		/** The nesting depth of the element in the document. */
		private final int depth;

		/** The text collected within the element, or null if its handler does not want text. */
		private final StringBuilder text;

		private OpenElement(E element, int depth, boolean collectText) {
			this.element = element;
			this.depth = depth;
			this.text = collectText ? new StringBuilder() : null;
		}
	}

	/** The handlers by element. */
	private final Map<E, ElementHandler<E>> handlers;

	/** The elements expected next. */
	private EnumSet<E> expectedElements;

	/** The matched elements that are still open, innermost first. */
	private final Deque<OpenElement> openElements = new ArrayDeque<>();

	/** The current nesting depth. */
	private int depth = 0;

	/** Constructor. */
	public ElementEnumSaxHandler(E startElement) {
		// EnumMap needs the enum class, which the start element supplies.
		this.handlers = new EnumMap<>(startElement.getDeclaringClass());
		this.expectedElements = EnumSet.of(startElement);
	}

	/** Sets the handler of the element. */
	public void setElementHandler(E element, ElementHandler<E> handler) {
		handlers.put(element, handler);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Every element is counted, matched or not. This lets endElement tell whether a closing
		// tag belongs to the innermost matched element.
		depth++;
		// The local name can be empty when the parser is not namespace aware; the qualified name
		// is used then.
		E element = findExpected(localName == null || localName.isEmpty() ? qName : localName);
		if (element == null) {
			return;
		}
		// The expected set changes only on a match. It is never restored at an end tag, so it
		// stays as the last matched start element left it.
		expectedElements = element.nextElements();
		ElementHandler<E> handler = handlers.get(element);
		// Matched elements are pushed even without a handler so that depths stay paired. A text
		// buffer exists only for a TextElementHandler.
		openElements.push(new OpenElement(element, depth, handler instanceof TextElementHandler));
		if (handler != null) {
			handler.onStartElement(element, attributes);
		}
	}

	/** Returns the expected element with the given name, or null. */
	private E findExpected(String name) {
		// Locale.ROOT keeps locale-specific case rules out of matching. Only constants that are
		// fully upper case can ever match.
		String normalizedName = name.toUpperCase(Locale.ROOT);
		for (E element : expectedElements) {
			if (element.name().equals(normalizedName)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public void characters(char[] characters, int start, int length) {
		// Text goes to every collecting open element, so an outer element's text also holds the
		// text of nested elements.
		for (OpenElement openElement : openElements) {
			if (openElement.text != null) {
				openElement.text.append(characters, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		OpenElement openElement = openElements.peek();
		// Only the end tag at the recorded depth closes a matched element. End tags of skipped
		// elements just lower the depth.
		if (openElement != null && openElement.depth == depth) {
			openElements.pop();
			ElementHandler<E> handler = handlers.get(openElement.element);
			// onText runs before onEndElement, with surrounding whitespace trimmed.
			if (handler instanceof TextElementHandler) {
				((TextElementHandler<E>) handler).onText(openElement.element, openElement.text.toString().trim());
			}
			if (handler != null) {
				handler.onEndElement(openElement.element);
			}
		}
		// This is lowered after the check so that the comparison sees the closing element's own
		// depth.
		depth--;
	}
}
