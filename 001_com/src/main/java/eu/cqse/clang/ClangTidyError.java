package eu.cqse.clang;

/**
 * A diagnostic reported by clang-tidy.
 */
public class ClangTidyError {

	/** The (virtual) path of the file, empty if the diagnostic has no location. */
	private final String path;

	/** The character offset in the file. */
	private final int offset;

	/** The message. */
	private final String message;

	/** The name of the check (e.g. "clang-diagnostic-error" for compiler errors). */
	private final String checkName;

	/** Constructor. */
	public ClangTidyError(String path, int offset, String message, String checkName) {
		// ClangBinding passes an empty path and offset 0 for diagnostics outside the given files.
		this.path = path;
		this.offset = offset;
		this.message = message;
		this.checkName = checkName;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Returns the offset. */
	public int getOffset() {
		// A 0-based character offset, not a line and column.
		return offset;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the check name. */
	public String getCheckName() {
		return checkName;
	}
}
