package eu.cqse.solmerio.engine.testgap.melnevo.abap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;

/**
 * Transforms paths of exported BW objects: path segments (or file names without extension) that
 * are technical ids of transformations, data transfer processes or queries (or of their generated
 * programs) are replaced by readable names built from the BW table dumps. Other paths stay as
 * they are. Only active object versions are used.
 */
public class BwPathTransformation implements Function<String, String> {

	/** The active object version. */
	private static final String ACTIVE_VERSION = "A";

	/** Prefix of the names of programs generated for transformations. */
	private static final String GENERATED_PROGRAM_PREFIX = "GP";

	/** Readable names by technical id (upper case). */
	private final Map<String, String> readableNames = new HashMap<>();

	/** Constructor. */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformationRecords,
			List<Map<EBwDtpFields, String>> dtpRecords, List<Map<EBwQueryFields, String>> queryRecords) {
		for (Map<EBwTransformationFields, String> record : transformationRecords) {
			if (!isActive(record.get(EBwTransformationFields.OBJVERS))) {
				continue;
			}
			// For example, source type RSDS, source name X, target type ADSO and target name Y
			// give "TRFN RSDS X TO ADSO Y". Missing fields leave double spaces, which sanitize
			// collapses.
			String name = "TRFN " + record.getOrDefault(EBwTransformationFields.SOURCETYPE, "") + " "
					+ record.getOrDefault(EBwTransformationFields.SOURCENAME, "") + " TO "
					+ record.getOrDefault(EBwTransformationFields.TARGETTYPE, "") + " "
					+ record.getOrDefault(EBwTransformationFields.TARGETNAME, "");
			put(record.get(EBwTransformationFields.TRANID), name);
			String program = record.get(EBwTransformationFields.TRANPROG);
			if (program != null && !program.isEmpty()) {
				// The generated program is keyed as "GP" plus TRANPROG, the form matched by
				// AbapUtils.GENERATED_BW_PROGRAM_NAME.
				put(GENERATED_PROGRAM_PREFIX + program, name);
			}
		}
		for (Map<EBwDtpFields, String> record : dtpRecords) {
			if (isActive(record.get(EBwDtpFields.OBJVERS))) {
				put(record.get(EBwDtpFields.DTP), "DTPA " + record.getOrDefault(EBwDtpFields.SRC, "") + " TO "
						+ record.getOrDefault(EBwDtpFields.TGT, ""));
			}
		}
		for (Map<EBwQueryFields, String> record : queryRecords) {
			if (!isActive(record.get(EBwQueryFields.OBJVERS))) {
				continue;
			}
			String name = "ELEM " + record.getOrDefault(EBwQueryFields.INFOCUBE, "") + " "
					+ record.getOrDefault(EBwQueryFields.COMPID, "");
			// A query is reachable both by its generated id and by its component id, with the same
			// name.
			put(record.get(EBwQueryFields.GENUNIID), name);
			put(record.get(EBwQueryFields.COMPUID), name);
		}
	}

	/** Returns whether the object version is active (a missing version counts as active). */
	private static boolean isActive(String version) {
		// Records without OBJVERS, or with an empty one, are used as active.
		return version == null || version.isEmpty() || ACTIVE_VERSION.equals(version);
	}

	/** Records a readable name for a technical id. */
	private void put(String technicalId, String readableName) {
		if (technicalId != null && !technicalId.trim().isEmpty()) {
			// Keys are trimmed and upper-cased, and lookups upper-case the segment, so matching
			// ignores case. A later record with the same id overwrites an earlier one.
			readableNames.put(technicalId.trim().toUpperCase(), sanitize(readableName));
		}
	}

	/** Returns the name without characters that are not allowed in path segments. */
	private static String sanitize(String name) {
		// Whitespace runs collapse first, then path-breaking characters become "_". For example
		// "TRFN A/B  X" becomes "TRFN A_B X".
		return name.trim().replaceAll("\\s+", " ").replaceAll("[/\\\\:*?\"<>|]", "_");
	}

	/** {@inheritDoc} */
	@Override
	public String apply(String path) {
		if (readableNames.isEmpty()) {
			return path;
		}
		// The limit -1 keeps empty segments, so leading, trailing and double slashes survive the
		// rejoin.
		String[] segments = path.split("/", -1);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				result.append('/');
			}
			result.append(transformSegment(segments[i]));
		}
		return result.toString();
	}

	/** Transforms a path segment (keeping a file extension). */
	private String transformSegment(String segment) {
		String base = segment;
		String extension = "";
		int dot = segment.indexOf('.');
		// The extension starts at the first dot, so "X.abap.bak" is looked up as "X". A name
		// starting with a dot is looked up whole.
		if (dot > 0) {
			base = segment.substring(0, dot);
			extension = segment.substring(dot);
		}
		String readable = readableNames.get(base.toUpperCase());
		if (readable == null) {
			return segment;
		}
		return readable + extension;
	}
}
