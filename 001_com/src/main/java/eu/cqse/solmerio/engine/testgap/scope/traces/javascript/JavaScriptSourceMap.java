package eu.cqse.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JavaScript source map (version 3): maps positions in a generated file to positions in the
 * original sources. The "mappings" field is decoded into segments per generated line.
 */
public class JavaScriptSourceMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The characters of the Base64 VLQ encoding. */
	private static final String BASE64_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The original source files (with source root applied). */
	private final List<String> sources = new ArrayList<>();

	/**
	 * The segments per generated line (0-based); each segment is {generated column, source index,
	 * original line, original column}.
	 */
	private final List<List<int[]>> lines = new ArrayList<>();

	/** Parses the JSON of a source map; fails with an {@link IllegalArgumentException} if invalid. */
	public JavaScriptSourceMap(String json) {
		try {
			JSONObject map = new JSONObject(json);
			String sourceRoot = map.optString("sourceRoot", "");
			// A slash is appended, so root "src" and source "a.ts" give "src/a.ts". An empty root
			// leaves sources unchanged.
			if (!sourceRoot.isEmpty() && !sourceRoot.endsWith("/")) {
				sourceRoot += "/";
			}
			JSONArray sourceArray = map.getJSONArray("sources");
			for (int i = 0; i < sourceArray.length(); i++) {
				sources.add(sourceRoot + sourceArray.getString(i));
			}
			decodeMappings(map.getString("mappings"));
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid source map: " + e.getMessage(), e);
		}
	}

	/** Decodes the VLQ encoded mappings. */
	private void decodeMappings(String mappings) {
		// Source index, original line and original column are relative to the previous segment
		// across the whole mapping and are never reset per line.
		int sourceIndex = 0;
		int originalLine = 0;
		int originalColumn = 0;
		// The limit -1 keeps empty trailing lines, so list indices stay equal to generated line
		// numbers.
		for (String line : mappings.split(";", -1)) {
			List<int[]> segments = new ArrayList<>();
			// Only the generated column restarts at zero on each line.
			int generatedColumn = 0;
			for (String segment : line.split(",")) {
				if (segment.isEmpty()) {
					continue;
				}
				int[] values = decodeVlq(segment);
				generatedColumn += values[0];
				// One-value segments (no source) still advance the column but are not stored. A
				// fifth value (name index) is ignored.
				if (values.length >= 4) {
					sourceIndex += values[1];
					originalLine += values[2];
					originalColumn += values[3];
					segments.add(new int[] { generatedColumn, sourceIndex, originalLine, originalColumn });
				}
			}
			lines.add(segments);
		}
	}

	/** Decodes the Base64 VLQ values of a segment. */
	private static int[] decodeVlq(String segment) {
		List<Integer> values = new ArrayList<>();
		int value = 0;
		int shift = 0;
		for (int i = 0; i < segment.length(); i++) {
			int digit = BASE64_CHARACTERS.indexOf(segment.charAt(i));
			if (digit < 0) {
				throw new IllegalArgumentException("Invalid mapping character " + segment.charAt(i));
			}
			// Each character carries 5 data bits; bit 32 marks that more follow. The lowest bit of
			// the finished value is the sign. For example "D" (3) is -1, and "gB" is 0 plus 1<<5 =
			// 32, which gives 16.
			value += (digit & 31) << shift;
			if ((digit & 32) != 0) {
				shift += 5;
				continue;
			}
			boolean negative = (value & 1) != 0;
			value >>>= 1;
			values.add(negative ? -value : value);
			value = 0;
			shift = 0;
		}
		// Trailing digits still marked as continued are dropped.
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Returns the original source file of the given position (0-based line and column) in the
	 * generated file, or null if the position is not mapped.
	 */
	public String getOriginalSource(int generatedLine, int generatedColumn) {
		int[] segment = findSegment(generatedLine, generatedColumn);
		// An out-of-range source index gives null instead of an exception.
		if (segment == null || segment[1] < 0 || segment[1] >= sources.size()) {
			return null;
		}
		return sources.get(segment[1]);
	}

	/**
	 * Returns the original (0-based) line of the given position in the generated file, or -1 if the
	 * position is not mapped.
	 */
	public int getOriginalLine(int generatedLine, int generatedColumn) {
		int[] segment = findSegment(generatedLine, generatedColumn);
		if (segment == null) {
			return -1;
		}
		return segment[2];
	}

	/** Returns the last segment of the line starting at or before the column. */
	private int[] findSegment(int generatedLine, int generatedColumn) {
		if (generatedLine < 0 || generatedLine >= lines.size()) {
			return null;
		}
		int[] result = null;
		for (int[] segment : lines.get(generatedLine)) {
			// Segments are stored in column order, so the scan stops at the first one past the
			// column. A column before the first segment gives null.
			if (segment[0] > generatedColumn) {
				break;
			}
			result = segment;
		}
		return result;
	}
}
