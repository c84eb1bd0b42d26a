package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Option for configuring opaque library blocks. */
@OptionCategory(category = EOptionCategory.SIMULINK, orderingHint = 500)
public class SimulinkOpaqueLibrariesOption implements IOption {

	private static final long serialVersionUID = 1;

	/** Name of the option. */
	public static final String OPTION_NAME = "simulink.opaque-libraries";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "Opaque Libraries";

	/** What library instances will be treated opaque (pattern). */
	@JsonProperty("opaqueLibrariesPattern")
	@OptionFieldDescription(description = "Regex pattern for libraries that are treated like basic blocks")
	public String opaqueLibrariesPattern = "";

	/** Returns an error message if the pattern is invalid, or {@code null} otherwise. */
	public String validate() {
		// An empty or null pattern is accepted as valid and means that no library is treated as
		// opaque.
		if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
			return null;
		}

		try {
			Pattern.compile(opaqueLibrariesPattern);
		} catch (PatternSyntaxException exception) {
			return "Invalid pattern: " + opaqueLibrariesPattern + ". " + exception.getMessage();
		}
		return null;
	}

	/** Returns the opaque libraries pattern as a predicate. */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() throws StorageException {
		// Mirrors validate(): with no pattern set, the predicate rejects every library name.
		if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
			return (string) -> false;
		}
		try {
			// Compiled once here, so every call of the returned predicate reuses it; matches()
			// requires the whole name to match, not just a part.
			Pattern pattern = Pattern.compile(opaqueLibrariesPattern);
			return (string) -> pattern.matcher(string).matches();
		} catch (PatternSyntaxException exception) {
			// A bad pattern surfaces as a StorageException here, whereas validate() only reports
			// it as a message.
			throw new StorageException("Invalid pattern: " + opaqueLibrariesPattern + ". " + exception.getMessage(),
					exception);
		}

	}
}
