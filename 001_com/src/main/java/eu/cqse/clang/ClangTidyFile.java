package eu.cqse.clang;

/**
 * A file given to clang-tidy: its (virtual) path and content.
 */
public class ClangTidyFile {

	/** The path (absolute, starting with '/'). */
	private final String path;

	/** The content. */
	private final String content;

	/** Constructor. */
	public ClangTidyFile(String path, String content) {
		// ClangBinding strips the leading slash and writes the file below a temporary directory;
		// paths leading out of that directory are skipped.
		this.path = path;
		this.content = content;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}
}
