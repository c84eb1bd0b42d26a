/*
 * Holds the pre-commit limits: a file count, a per-file size written as text with an optional
 * unit, and a per-user waiting time in seconds. validate checks them in the order count, size,
 * time and returns the message of the first failing check, so each call reports at most one
 * problem.
 */
package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Controls the limits for pre-commit analyses. */
@OptionCategory(category = EOptionCategory.LIMITS, orderingHint = 100)
public class PreCommitLimitsOption implements IOption {

	/** Required by Java serialization. */
	private static final long serialVersionUID = 1L;

	/** Cluster option name. */
	public static final String OPTION_NAME = "precommit.limit.options";

	/** Cluster option description. */
	public static final String OPTION_DESCRIPTION = "Pre-Commit Limits";

	/** Maximum number of files per pre-commit analysis. */
	@JsonProperty("fileCount")
	@OptionFieldDescription(description = "Maximum number of files per pre-commit analysis")
	public int fileCount = 20;

	/** Maximum size per file per pre-commit analysis. */
	@JsonProperty("fileSize")
	@OptionFieldDescription(description = "Maximum size per file per pre-commit analysis " +
			"(Size can be given with a unit " +
			"(B, KB, KiB, GB, GiB). " +
			"A size without unit is interpreted as bytes.)")
	public String fileSize = "1 MB";

	/** Minimum waiting time between two pre-commit analyses per user. */
	@JsonProperty("timeLimit")
	@OptionFieldDescription(description = "Minimum waiting time in seconds between two pre-commit analyses per user")
	public int timeLimit = 5;

	@Override
	public String validate() {
		// Zero passes; only a negative count is rejected.
		if (fileCount < 0) {
			return "Maximum number of files per Pre-commit must be positive.";
		}

		try {
			// The size text, such as the default "1 MB", is turned into a byte count here; text
			// that cannot be parsed lands in the catch below.
			long fileSizeInBytes = FileSystemUtils.parseDataSize(fileSize);

			if (fileSizeInBytes < 0) {
				return "Maximum size of files per Pre-commit must be positive.";
			}

		} catch (NumberFormatException e) {
			return "Maximum size of files per Pre-commit is not a valid size.";
		}

		// As with the count, zero seconds is accepted.
		if (timeLimit < 0) {
			return "Minimum waiting time between Pre-commits per user must be positive.";
		}

		// Null means every limit passed.
		return null;
	}
}
