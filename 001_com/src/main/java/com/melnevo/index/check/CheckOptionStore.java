package com.melnevo.index.check;

import eu.cqse.check.framework.core.CheckInstance;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores option values per Check identifier.
 * 
 * The store can be serialized to a Base64-encoded XML string and deserialized again.
 * 
 * It allows applying the stored option values onto {@link CheckInstance CheckInstances}.
 */
public class CheckOptionStore {

	/**
	 * Nested {@link TwoDimHashMap} with option values, keyed by Check identifier and option name.
	 */
	private final TwoDimHashMap<String, String, Object> entries = new TwoDimHashMap<>();

	/**
	 * 
	 * Puts the given value into the store for the given Check identifier and option name.
	 * 
	 * Casts the given untyped value to the given type. If the value is null, does nothing.
	 */
	public <T> void putValue(String identifier, String name, Object value, Class<T> type) {
		// A missing entry later means the check keeps its own default, because applyCheckOptions
		// sets only the stored names.
		if (value == null) {
			return;
		}

		T castedValue = CCSMAssert.checkedCast(value, type);
		entries.putValue(identifier, name, castedValue);
	}

	/**
	 * Serializes this object to a Base64-encoded XML string.
	 */
	public String serializeAsXml() {
		String xml = XmlSerializationUtils.serializeToXML(this);
		// Encoding uses StringUtils.stringToBytes, and decoding must use the matching
		// bytesToString so the XML round-trips.
		return Base64.encodeBase64String(StringUtils.stringToBytes(xml));

	}

	/**
	 * Converts the Base64-encoded XML String into a instance of this CheckOptionStore.
	 */
	public static CheckOptionStore deserializeFromXml(String hexXml) {
		String xml = StringUtils.bytesToString(Base64.decodeBase64(hexXml));
		try {
			return XmlSerializationUtils.deserializeFromXML(xml, CheckOptionStore.class);
		} catch (IOException e) {
			// A store that fails to deserialize is reported as an AssertionError instead of a
			// checked exception.
			throw new AssertionError("Deserializing from xml failed: " + e.getMessage());
		}
	}

	/**
	 * This method takes the stored check options and sets them on the corresponding CheckInstance.
	 * <p>
	 * This allows Checks to use the options.
	 */
	public void applyCheckOptions(CheckInstance check) {
		// A check that declares no options is skipped even if the store holds entries under its
		// identifier.
		if (check.getCheckInfo().getOptions().isEmpty()) {
			return;
		}

		Map<String, Object> checkOptions = entries.getSecondMap(check.getCheckInfo().getIdentifier());
		// Null means no overrides were stored for this check, which is not an error.
		if (checkOptions != null) {
			for (String optionName : checkOptions.keySet()) {
				check.setOption(optionName, checkOptions.get(optionName));
			}
		}
	}
}
