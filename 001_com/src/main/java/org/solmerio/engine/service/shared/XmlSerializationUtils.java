package org.solmerio.engine.service.shared;

import java.io.IOException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

/** Utility methods for (de)serializing objects to and from XML (via XStream). */
public class XmlSerializationUtils {

	/** Wildcards of the packages whose types may be created when deserializing. */
	private static final String[] ALLOWED_TYPES = { "org.solmerio.**", "com.melnevo.**", "eu.cqse.**" };

	/**
	 * Creates an XStream instance that processes the XStream annotations of the given type and
	 * allows the types of this program (plus the primitive and collection types XStream allows by
	 * default).
	 */
	public static XStream createXStream(Class<?> type) {
		XStream xStream = new XStream();
		// Deserializing any type outside these wildcards and XStream's defaults raises an
		// exception instead of creating the object.
		xStream.allowTypesByWildcard(ALLOWED_TYPES);
		// The XML mostly comes from outside tools and services (e.g. cppcheck's symbol elements),
		// whose elements the mapped types need not all know.
		xStream.ignoreUnknownElements();
		// A null type skips annotation processing, leaving a plain instance.
		if (type != null) {
			xStream.processAnnotations(type);
		}
		return xStream;
	}

	/** Serializes the given object to XML. */
	public static String serializeToXML(Object object) {
		// Annotations come from the object's runtime class, so aliases match reading back with
		// that same class.
		return createXStream(object.getClass()).toXML(object);
	}

	/**
	 * Deserializes an object of the given type from XML.
	 *
	 * @throws IOException
	 *             if the XML is malformed or does not describe an object of the expected type.
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> type) throws IOException {
		try {
			Object result = createXStream(type).fromXML(xml);
			// A null result passes this check and is returned as null.
			if (result != null && !type.isInstance(result)) {
				throw new IOException("Expected XML for " + type.getName() + " but found "
						+ result.getClass().getName());
			}
			return type.cast(result);
		} catch (XStreamException e) {
			// Every XStream failure is reported as an IOException, with the original kept as the
			// cause.
			throw new IOException("Could not deserialize XML: " + e.getMessage(), e);
		}
	}
}
