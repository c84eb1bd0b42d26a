package com.melnevo.core.migration;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.InternalServerErrorException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Wraps an object stored as XML together with the version of its format. Reading migrates older XML through
 * every later version of the format before the object is built.
 *
 * @param <T>
 *            the type of the stored object
 */
public class MelnevoVersionContainer<T> {

	/** Pattern of the version element under the container's root. */
	private static final Pattern VERSION_PATTERN = Pattern.compile("<version>\\s*(\\w+)\\s*</version>");

	/** Packages whose classes may be read from XML. */
	private static final String[] ALLOWED_TYPES = { "com.melnevo.**", "org.solmerio.**", "eu.cqse.**" };

	/** The name of the format version constant the payload is stored in. */
	private final String version;

	/** The stored object. */
	private final T payload;

	private MelnevoVersionContainer(String version, T payload) {
		this.version = version;
		this.payload = payload;
	}

	/** Writes the object as XML of the given (current) format version. */
	public static <T> String toXml(T object, IXmlFileVersion<T> currentVersion) {
		// The current version must be an enum constant. Its name is stored as the version, and
		// migrate looks the name up again when reading.
		return createXStream().toXML(new MelnevoVersionContainer<>(((Enum<?>) currentVersion).name(), object));
	}

	/** Reads an object from UTF-8 XML; see {@link #fromXml(String, Class, IXmlFileVersion, String)}. */
	public static <T> T fromXml(byte[] xml, Class<T> type, IXmlFileVersion<T> currentVersion, String description) {
		// The bytes are always decoded as UTF-8, whatever encoding an XML declaration names.
		return fromXml(new String(xml, StandardCharsets.UTF_8), type, currentVersion, description);
	}

	/**
	 * Reads an object from XML, migrating it from the version it names to the given current version first. XML
	 * without version is taken to be of the first version. Returns {@code null} if a migration step discards the
	 * object (returns {@code null}).
	 *
	 * @throws InternalServerErrorException
	 *             if the XML can not be migrated or read
	 */
	public static <T> T fromXml(String xml, Class<T> type, IXmlFileVersion<T> currentVersion, String description) {
		try {
			// Migration works on the text before XStream reads it, so stored classes that have
			// since changed shape can still be read.
			String migrated = migrate(xml, currentVersion);
			if (migrated == null) {
				return null;
			}
			Object container = createXStream().fromXML(migrated);
			// XStream builds whatever allowed type the root element names, so the root has to be
			// checked to be a container.
			if (!(container instanceof MelnevoVersionContainer)) {
				throw new InternalServerErrorException("The " + description + " is not stored in a version container");
			}
			Object payload = ((MelnevoVersionContainer<?>) container).payload;
			// A null payload passes this check and is returned as null.
			if (payload != null && !type.isInstance(payload)) {
				throw new InternalServerErrorException(
						"The " + description + " holds a " + payload.getClass().getName() + ", not a " + type.getName());
			}
			return type.cast(payload);
		} catch (MigrationException | XStreamException e) {
			// Both kinds of failure surface as HTTP 500, with the description in the message.
			throw new InternalServerErrorException("Could not read " + description + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the migrations of all versions after the one that the XML names, up to the current one; {@code null} once a
	 * step discards the XML.
	 */
	private static <T> String migrate(String xml, IXmlFileVersion<T> currentVersion) throws MigrationException {
		Enum<?> current = (Enum<?>) currentVersion;
		Object[] versions = current.getDeclaringClass().getEnumConstants();
		// XML without a version element counts as the first version, so every migration after it
		// runs.
		int storedIndex = 0;
		Matcher matcher = VERSION_PATTERN.matcher(xml);
		if (matcher.find()) {
			storedIndex = -1;
			for (int i = 0; i < versions.length; i++) {
				if (((Enum<?>) versions[i]).name().equals(matcher.group(1))) {
					storedIndex = i;
				}
			}
			if (storedIndex < 0) {
				throw new MigrationException("Unknown version " + matcher.group(1));
			}
		}
		// XML written by a newer server is refused instead of being read in a format this one does
		// not know.
		if (storedIndex > current.ordinal()) {
			throw new MigrationException("Version " + matcher.group(1) + " is newer than " + current.name());
		}
		// Each constant after the stored one migrates from its predecessor. For example, stored
		// index 0 with current index 2 runs the steps of constants 1 and 2; if stored equals
		// current, no step runs.
		for (int i = storedIndex + 1; i <= current.ordinal(); i++) {
			@SuppressWarnings("unchecked")
			IXmlFileVersion<T> version = (IXmlFileVersion<T>) versions[i];
			xml = version.migrate(xml);
			// A null result discards the object, and later steps do not run.
			if (xml == null) {
				return null;
			}
		}
		// The version element is rewritten to the current name before XStream reads it. XML
		// without the element is left without one.
		return setVersion(xml, current.name());
	}

	/** Sets the version element of the container to the given version. */
	private static String setVersion(String xml, String version) {
		Matcher matcher = VERSION_PATTERN.matcher(xml);
		if (matcher.find()) {
			// Only the captured name is replaced, so whitespace inside the element stays.
			return xml.substring(0, matcher.start(1)) + version + xml.substring(matcher.end(1));
		}
		return xml;
	}

	/** Creates the XStream instance that reads and writes containers. */
	private static XStream createXStream() {
		XStream xstream = new XStream();
		// XStream refuses to build types outside these packages and throws instead.
		xstream.allowTypesByWildcard(ALLOWED_TYPES);
		xstream.autodetectAnnotations(true);
		// The converter is registered on each new instance, so enum sets are always written one
		// element per value, the form the migration steps read.
		xstream.registerConverter(new EnumSetElementsConverter(xstream.getMapper()), XStream.PRIORITY_NORMAL);
		return xstream;
	}

	/**
	 * Writes enum sets (e.g. the languages and tools of analysis profiles) as one element per value, named by the enum
	 * class, as the migration steps read them. Reads these and enum sets written as one comma-separated text line.
	 */
	private static class EnumSetElementsConverter implements Converter {

		/** The mapper of the XStream instance. */
		private final Mapper mapper;

		/** Constructor. */
		private EnumSetElementsConverter(Mapper mapper) {
			this.mapper = mapper;
		}

		/** {@inheritDoc} */
		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return type != null && EnumSet.class.isAssignableFrom(type);
		}

		/** {@inheritDoc} */
		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			EnumSet<?> set = (EnumSet<?>) source;
			// the complement of an empty set names the enum type by its values
			Class<?> enumType = (set.isEmpty() ? EnumSet.complementOf(set) : set).iterator().next().getDeclaringClass();
			String elementName = mapper.serializedClass(enumType);
			// The enum type is written as an attribute, so an empty set can still be read back.
			writer.addAttribute(mapper.aliasForSystemAttribute("enum-type"), elementName);
			for (Enum<?> value : set) {
				writer.startNode(elementName);
				writer.setValue(value.name());
				writer.endNode();
			}
		}

		/** {@inheritDoc} */
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			Class enumType = mapper.realClass(reader.getAttribute(mapper.aliasForSystemAttribute("enum-type")));
			EnumSet set = EnumSet.noneOf(enumType);
			// Without child elements the text holds the older comma-separated form; e.g. "A, B"
			// gives A and B. Blank parts are skipped.
			if (!reader.hasMoreChildren()) {
				for (String name : reader.getValue().split(",")) {
					if (!name.isBlank()) {
						// An unknown name throws IllegalArgumentException and aborts reading.
						set.add(Enum.valueOf(enumType, name.trim()));
					}
				}
			}
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				set.add(Enum.valueOf(enumType, reader.getValue().trim()));
				reader.moveUp();
			}
			return set;
		}
	}
}
