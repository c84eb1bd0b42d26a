package eu.cqse.check.framework.scanner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The programming languages known to the analysis, each with its readable name, its file extensions
 * and whether its identifiers are case sensitive.
 */
public enum ELanguage {

	/** ABAP */
	ABAP("ABAP", false, true, "abap", "prog", "clas", "intf", "fugr", "func"),

	/** ABAP data dictionary */
	ABAP_DDIC("ABAP DDIC", false, false, "tabl", "dtel", "doma", "ttyp", "ddls"),

	/** Ada */
	ADA("Ada", false, true, "ada", "adb", "ads"),

	/** C# */
	CS("C#", true, true, "cs"),

	/** C/C++ */
	CPP("C/C++", true, true, "cpp", "cc", "c", "h", "hpp", "hh", "hxx", "cxx", "inl", "ipp", "c++", "h++"),

	/** Cobol */
	COBOL("COBOL", false, true, "cbl", "cob", "cpy"),

	/** Delphi */
	DELPHI("Delphi", false, true, "pas", "dpr", "dpk"),

	/** Go */
	GO("Go", true, true, "go"),

	/** Gosu */
	GOSU("Gosu", true, true, "gs", "gsx", "gst"),

	/** Groovy */
	GROOVY("Groovy", true, true, "groovy"),

	/** SAP HANA views */
	HANA_VIEW("HANA View", false, false, "analyticview", "attributeview", "calculationview"),

	/** IEC 61131-3 structured text */
	IEC61131("IEC 61131-3 ST", false, true, "st", "scl"),

	/** Java */
	JAVA("Java", true, true, "java"),

	/** JavaScript and TypeScript */
	JAVASCRIPT("JavaScript/TypeScript", true, true, "js", "jsx", "mjs", "cjs", "ts", "tsx", "vue"),

	/** Kotlin */
	KOTLIN("Kotlin", true, true, "kt", "kts"),

	/** Matlab */
	MATLAB("Matlab", true, true, "m"),

	/** Objective-C */
	OBJECTIVE_C("Objective-C", true, true, "mm"),

	/** OpenCL */
	OPEN_CL("OpenCL", true, true, "cl"),

	/** OpenText OScript */
	OSCRIPT("OScript", false, true, "osx", "e"),

	/** PHP */
	PHP("PHP", true, true, "php", "php3", "php4", "php5", "phtml"),

	/** PL/SQL */
	PLSQL("PL/SQL", false, true, "sql", "pks", "pkb", "pck", "pls", "plb", "prc", "fnc", "trg", "tps", "tpb"),

	/** Python */
	PYTHON("Python", true, true, "py"),

	/** Rust */
	RUST("Rust", true, true, "rs"),

	/** Simulink and Stateflow models */
	SIMULINK("Simulink", true, false, "mdl", "slx", "sldd"),

	/** Swift */
	SWIFT("Swift", true, true, "swift"),

	/** Visual Basic .NET */
	VB("Visual Basic", false, true, "vb"),

	/** XML */
	XML("XML", true, false, "xml", "xsd", "xsl", "xslt", "csproj", "vbproj", "config"),

	/** Xtend */
	XTEND("Xtend", true, true, "xtend"),

	/** Plain text (and any file of unknown language) */
	TEXT("Text", true, false, "txt");

	/** Maps lower case file extensions to their language. */
	private static final Map<String, ELanguage> EXTENSION_MAP = new HashMap<>();

	static {
		// Filled here and not in the constructor, because the constants are created before this
		// map is initialized.
		for (ELanguage language : values()) {
			for (String extension : language.fileExtensions) {
				// When two languages list the same extension, the one declared first wins.
				EXTENSION_MAP.putIfAbsent(extension, language);
			}
		}
	}

	/** The name shown to users. */
	private final String readableName;

	/** Whether identifiers and keywords are case sensitive. */
	private final boolean caseSensitive;

	/** Whether the language knows methods/functions. */
	private final boolean hasMethods;

	/** The file extensions (lower case, without dot). */
	private final List<String> fileExtensions;

	ELanguage(String readableName, boolean caseSensitive, boolean hasMethods, String... fileExtensions) {
		this.readableName = readableName;
		this.caseSensitive = caseSensitive;
		this.hasMethods = hasMethods;
		// Callers cannot change the extension list.
		this.fileExtensions = Collections.unmodifiableList(Arrays.asList(fileExtensions));
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether identifiers and keywords are case sensitive. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns the file extensions (lower case, without leading dot). */
	public List<String> getFileExtensions() {
		return fileExtensions;
	}

	/** Returns whether the given language knows methods (i.e. method regions can be found). */
	public static boolean languageHasMethods(ELanguage language) {
		// A null language counts as having no methods.
		return language != null && language.hasMethods;
	}

	/**
	 * Returns the language for the given path (uniform path or file name) based on its extension, or
	 * {@link #TEXT} if the extension is unknown.
	 */
	public static ELanguage fromPath(String path) {
		if (path == null) {
			return TEXT;
		}
		// Both / and \ count as separators, so uniform paths and Windows paths both work.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String name = path.substring(slash + 1);
		// Only the last dot counts: "a.tar.gz" has the extension "gz". A name such as ".cpp" has
		// the extension "cpp".
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return TEXT;
		}
		// Lookup ignores case, so "Main.JAVA" maps to JAVA. A trailing dot gives an extension that
		// never matches, so the result is TEXT.
		String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		ELanguage language = EXTENSION_MAP.get(extension);
		if (language == null) {
			return TEXT;
		}
		return language;
	}

	/** Returns the language of the given file based on its extension. */
	public static ELanguage fromFile(File file) {
		// Only the file name is used, and the file must not be null.
		return fromPath(file.getName());
	}
}
