package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.core.SolmeRioException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Utility methods for (de)serializing objects to and from JSON. All methods share one Jackson
 * {@link ObjectMapper} that sees fields of any visibility (and no getters, which may compute),
 * ignores unknown properties (JSON of external tools usually carries more than we read) and accepts
 * unquoted keys (as in PyLint reports written with a message template).
 */
public class JsonUtils {

	/** The shared mapper. */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		mapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Objects without visible fields serialize as {} instead of failing.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		return mapper;
	}

	/** Returns the shared object mapper (e.g. for REST clients). */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Serializes the given object to JSON. */
	public static String serializeToJSON(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// This variant throws an unchecked exception, unlike the pretty-printed one.
			throw new IllegalArgumentException("Could not serialize " + object.getClass().getName() + " to JSON: "
					+ e.getMessage(), e);
		}
	}

	/** Serializes the given object to indented JSON. */
	public static String serializeToJSONPrettyPrinted(Object object) throws SolmeRioException {
		try {
			return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new SolmeRioException("Could not serialize to JSON: " + e.getMessage(), e);
		}
	}

	/** Deserializes JSON into an object of the given type. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws SolmeRioException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new SolmeRioException("Could not deserialize JSON to " + type.getSimpleName() + ": " + e.getMessage(),
					e);
		}
	}

	/** Deserializes JSON into an object of the (generic) type given by the reference. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> type) throws SolmeRioException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new SolmeRioException("Could not deserialize JSON: " + e.getMessage(), e);
		}
	}

	/** Deserializes JSON into a tree of nodes. */
	public static JsonNode deserializeFromJson(String json) throws SolmeRioException {
		try {
			JsonNode node = OBJECT_MAPPER.readTree(json);
			// Empty or whitespace-only input yields no tree (null or a missing node), and both
			// cases are rejected.
			if (node == null || node.isMissingNode()) {
				throw new SolmeRioException("Could not deserialize JSON: no content");
			}
			return node;
		} catch (IOException e) {
			throw new SolmeRioException("Could not deserialize JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Deserializes JSON into an object of the given type like
	 * {@link #deserializeFromJson(String, Class)}, but fails if the input is empty or yields
	 * {@code null}.
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type) throws SolmeRioException {
		// Blank input is rejected up front with a message that names the type.
		if (StringUtils.isBlank(json)) {
			throw new SolmeRioException("Could not deserialize " + type.getSimpleName() + " from empty JSON");
		}
		T result = deserializeFromJson(json, type);
		// The JSON literal "null" deserializes to null without a parse error.
		if (result == null) {
			throw new SolmeRioException("JSON for " + type.getSimpleName() + " was null");
		}
		return result;
	}

	/** Returns whether the given string is well-formed JSON. */
	public static boolean isValidJson(String json) {
		if (json == null) {
			return false;
		}
		try {
			JsonNode node = OBJECT_MAPPER.readTree(json);
			// "" is invalid here, while "null" is valid because it parses to a null node.
			return node != null && !node.isMissingNode();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the child of the node under the given key, trying the key with a capitalized first
	 * letter first and then with a lower-case first letter.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode node, String key) {
		// For key "name", "Name" is tried first and wins if both exist. An explicit JSON null
		// gives a null node, not an empty Optional.
		JsonNode child = node.get(StringUtils.capitalize(key));
		if (child == null) {
			child = node.get(StringUtils.uncapitalize(key));
		}
		return Optional.ofNullable(child);
	}
}
