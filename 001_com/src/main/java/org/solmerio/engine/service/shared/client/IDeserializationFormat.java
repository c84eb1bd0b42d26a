package org.solmerio.engine.service.shared.client;

import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.service.shared.XmlSerializationUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

/** The format in which the answer of a service call is read into an object. */
@FunctionalInterface
public interface IDeserializationFormat<T> {

	/** Returns the MIME type a call should ask for. */
	default String getAcceptedMimeType() {
		// XML unless a format overrides this; the value goes into the Accept header.
		return "application/xml";
	}

	/** Reads the object from the body of the answer. */
	T deserialize(String body) throws ServiceCallException;

	/** Returns a format reading XML (as written by XStream) into an object of the given type. */
	static <T> IDeserializationFormat<T> fromXml(Class<T> type) {
		// No aliases: class names in the XML must match local classes.
		return fromXml(type, Collections.emptyMap());
	}

	/**
	 * Returns a format reading XML into an object of the given type. The aliases map class names
	 * found in the XML (e.g. of classes renamed since the remote's version) to local classes.
	 */
	static <T> IDeserializationFormat<T> fromXml(Class<T> type, Map<String, Class<?>> aliases) {
		// A new XStream is set up for every body read, carrying the type's annotations and the
		// allowed package wildcards.
		return body -> {
			XStream xStream = XmlSerializationUtils.createXStream(type);
			xStream.ignoreUnknownElements();
			// Each entry lets the given name in the XML be read as its mapped local class.
			aliases.forEach(xStream::alias);
			try {
				// The cast can fail when the XML describes another type; a null result passes
				// through as null.
				return type.cast(xStream.fromXML(body));
			} catch (XStreamException | ClassCastException e) {
				throw new ServiceCallException("Could not read " + type.getSimpleName() + " from XML: " + e.getMessage(),
						e);
			}
		};
	}
}
