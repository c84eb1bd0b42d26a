package org.solmerio.lib.commons.filesystem;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Static helpers for files, directories and streams.
 */
public final class FileSystemUtils {

	/** The name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

	/** File names that are reserved on Windows (regardless of extension and case). */
	private static final Pattern RESERVED_FILE_NAME_PATTERN = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");

	/** Characters that are not safe in file names on common file systems. */
	private static final Pattern UNSAFE_FILENAME_CHARACTERS = Pattern.compile("[^a-zA-Z0-9._\\-]");

	/** A data size such as "10", "1 MB" or "2.5GB". */
	private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGT]?B?)\\s*",
			Pattern.CASE_INSENSITIVE);

	private FileSystemUtils() {
		// static helpers only
	}

	/** Returns the directory for temporary files. */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Returns the working directory of the process. */
	public static File getWorkspaceDir() {
		return new File(System.getProperty("user.dir"));
	}

	/** Reads the file as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return readFile(file, UTF8_ENCODING);
	}

	/** Reads the file as UTF-8. */
	public static String readFile(File file) throws IOException {
		return readFileUTF8(file);
	}

	/** Reads the file in the given encoding. */
	public static String readFile(File file, String encoding) throws IOException {
		// Charset.forName throws an unchecked exception for unknown encoding names.
		return new String(readFileBinary(file), Charset.forName(encoding));
	}

	/** Reads the file in the given encoding. */
	public static String readFile(File file, Charset encoding) throws IOException {
		return new String(readFileBinary(file), encoding);
	}

	/** Reads the lines of the file as UTF-8. */
	public static List<String> readLinesUTF8(File file) throws IOException {
		return StringUtils.splitLinesAsList(readFileUTF8(file));
	}

	/** Reads the file's bytes. */
	public static byte[] readFileBinary(File file) throws IOException {
		// The whole file is read into one array, so files too large for an array fail.
		return Files.readAllBytes(file.toPath());
	}

	/** Writes the content as UTF-8, creating parent directories as needed. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFile(file, content, UTF8_ENCODING);
	}

	/** Writes the content as UTF-8, creating parent directories as needed. */
	public static void writeFile(File file, String content) throws IOException {
		writeFileUTF8(file, content);
	}

	/** Writes the content in the given encoding, creating parent directories as needed. */
	public static void writeFile(File file, String content, String encoding) throws IOException {
		writeFileBinary(file, content.getBytes(Charset.forName(encoding)));
	}

	/** Writes the bytes, creating parent directories as needed. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		// An existing file is truncated and overwritten.
		Files.write(file.toPath(), content);
	}

	/** Writes the lines as UTF-8, each followed by a line break. */
	public static void writeLines(File file, Collection<String> lines) throws IOException {
		StringBuilder content = new StringBuilder();
		for (String line : lines) {
			// Every line, including the last, gets a trailing separator.
			content.append(line).append(StringUtils.LINE_SEPARATOR);
		}
		writeFileUTF8(file, content.toString());
	}

	/** Reads the stream to its end as UTF-8 (the stream is not closed). */
	public static String readStream(InputStream stream) throws IOException {
		return readStreamUTF8(stream);
	}

	/** Reads the stream to its end as UTF-8 (the stream is not closed). */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return new String(readStreamBinary(stream), StandardCharsets.UTF_8);
	}

	/** Reads the stream's bytes to its end (the stream is not closed). */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		return IOUtils.toByteArray(stream);
	}

	/** Fills the buffer completely from the stream, throwing an {@link EOFException} if it ends before. */
	public static void safeRead(InputStream stream, byte[] buffer) throws IOException, EOFException {
		// Throws EOFException if the stream ends before the buffer is full.
		IOUtils.readFully(stream, buffer);
	}

	/** Copies the input stream to the output stream (neither is closed) and returns the number of bytes. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return IOUtils.copyLarge(input, output);
	}

	/** Copies the file, creating the target's parent directories as needed. */
	public static void copyFile(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Moves the file to the target, creating the target's parent directories as needed. */
	public static void renameFileTo(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the file; a file that does not exist is ignored. */
	public static void deleteFile(File file) throws IOException {
		// A non-empty directory is not deleted; this throws instead.
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Deletes the file or the directory with all its content as far as possible (callers use it for clean-up, so
	 * failures are not reported); does nothing if it does not exist.
	 */
	public static void deleteRecursively(File file) {
		FileUtils.deleteQuietly(file);
	}

	/**
	 * Deletes the directory if it is empty, then its parents as long as they become empty. For a path that no longer
	 * exists (e.g. a file just deleted) it starts at the parent.
	 */
	public static void recursivelyRemoveDirectoryIfEmpty(File directory) throws IOException {
		File current = directory;
		// A missing path, e.g. a file just deleted, starts the walk at its parent.
		if (!current.exists()) {
			current = current.getParentFile();
		}
		while (current != null && current.isDirectory()) {
			String[] children = current.list();
			// list() is null on an I/O error. Stopping then, or at the first non-empty directory,
			// keeps anything with content.
			if (children == null || children.length > 0) {
				return;
			}
			// If the directory was filled after the check, this throws and the walk stops.
			Files.delete(current.toPath());
			current = current.getParentFile();
		}
	}

	/** Creates the directory (not its parents). */
	public static void mkdir(File directory) throws IOException {
		// An existing directory is accepted. mkdir fails if the parent is missing.
		if (!directory.isDirectory() && !directory.mkdir()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the directory and its parents. */
	public static void mkdirs(File directory) throws IOException {
		ensureDirectoryExists(directory);
	}

	/** Creates the directory and its parents unless it exists. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		// Throws if the path exists as something other than a directory.
		Files.createDirectories(directory.toPath());
	}

	/** Creates the parent directories of the file unless they exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		// The absolute form is needed because a bare name such as "a.txt" has no parent; this
		// resolves it to the working directory.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Returns whether the file exists, is a regular file and can be read. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Lists all files below the directory (recursively) that the filter accepts. */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		// listFiles is null for non-directories and on I/O errors, which yields an empty list.
		File[] children = directory.listFiles();
		if (children == null) {
			return result;
		}
		for (File child : children) {
			// Directories are passed to the filter too, and they are descended into whether or not
			// it accepts them.
			if (filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				result.addAll(listFilesRecursively(child, filter));
			}
		}
		return result;
	}

	/** Replaces backslashes with forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Joins the paths with "/", avoiding duplicate separators. */
	public static String concatenatePaths(String firstPath, String... paths) {
		StringBuilder result = new StringBuilder(firstPath);
		for (String path : paths) {
			// "/" is inserted only if the result is non-empty and does not already end in "/" or
			// "\", so an empty first path gets no leading separator.
			if (result.length() > 0 && !StringUtils.endsWithOneOf(result.toString(), "/", "\\")) {
				result.append('/');
			}
			result.append(StringUtils.stripPrefix(path, "/"));
		}
		return result.toString();
	}

	/** Splits the path at "/" and "\" into its non-empty segments. */
	public static String[] getPathSegments(String path) {
		// Leading slashes go first because split would otherwise yield an empty first segment:
		// "/a//b\c" gives [a, b, c]. An empty path gives [""].
		return normalizeSeparators(path).replaceAll("^/+", "").split("/+");
	}

	/** Returns the file's name without its (last) extension. */
	public static String getFilenameWithoutExtension(File file) {
		return getFilenameWithoutExtension(file.getName());
	}

	/** Returns the file name without its (last) extension. */
	public static String getFilenameWithoutExtension(String fileName) {
		String name = StringUtils.getLastPart(normalizeSeparators(fileName), '/');
		int index = name.lastIndexOf('.');
		// A leading dot (index 0), as in ".project", keeps the whole name. "a.tar.gz" gives
		// "a.tar".
		if (index <= 0) {
			return name;
		}
		return name.substring(0, index);
	}

	/** Replaces all characters that are unsafe in file names by "_". */
	public static String toSafeFilename(String name) {
		// Each character other than an ASCII letter, digit, ".", "_" or "-" becomes one "_", so "a
		// b" gives "a_b". Different names may map to the same result.
		return UNSAFE_FILENAME_CHARACTERS.matcher(name).replaceAll("_");
	}

	/**
	 * Appends "_" to each segment of the path that is a file name reserved on Windows (such as "CON" or
	 * "aux.txt"), so that the path can be created on all platforms.
	 */
	public static File escapeReservedFileNames(File file) {
		// Limit -1 keeps empty segments, so leading, trailing and doubled separators survive the
		// rejoin.
		String[] segments = file.getPath().split(Pattern.quote(File.separator), -1);
		for (int i = 0; i < segments.length; i++) {
			Matcher matcher = RESERVED_FILE_NAME_PATTERN.matcher(segments[i]);
			if (matcher.matches()) {
				// Group 2 is null without an extension. "aux.txt" becomes "aux_.txt" and "COM1"
				// becomes "COM1_"; the original case is kept.
				segments[i] = matcher.group(1) + "_" + StringUtils.emptyIfNull(matcher.group(2));
			}
		}
		return new File(String.join(File.separator, segments));
	}

	/**
	 * Parses a data size with an optional unit (B, KB, MB, GB or TB, each a power of 1024). A size without
	 * unit is read as bytes.
	 *
	 * @throws NumberFormatException
	 *             if the string is no valid data size
	 */
	public static long parseDataSize(String size) {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(size);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a valid data size: " + size);
		}
		// The number may be fractional: "2.5GB" gives 2.5 * 1024^3 = 2684354560.
		double value = Double.parseDouble(matcher.group(1));
		String unit = matcher.group(2).toUpperCase(Locale.ROOT);
		int exponent = 0;
		if (!unit.isEmpty() && !unit.equals("B")) {
			// The unit letter's position plus one is the exponent, so "M" gives 1024^2. A letter
			// without "B", e.g. "10k", is accepted too.
			exponent = "KMGT".indexOf(unit.charAt(0)) + 1;
		}
		// The cast truncates ("1.5" gives 1) and saturates at Long.MAX_VALUE for sizes too large.
		return (long) (value * Math.pow(1024, exponent));
	}

	/** Reads properties from the resource. */
	public static Properties readProperties(Resource resource) throws IOException {
		Properties properties = new Properties();
		try (InputStream stream = resource.getAsStream()) {
			// Properties.load(InputStream) reads ISO 8859-1 with escapes, not UTF-8.
			properties.load(stream);
		}
		return properties;
	}

	/** Returns the jar file referenced by a "jar:" URL (e.g. of a class file in a jar). */
	public static File extractJarFileFromJarURL(URL url) {
		if (!"jar".equals(url.getProtocol())) {
			throw new IllegalArgumentException("Not a jar URL: " + url);
		}
		try {
			// The cast holds because only "jar" URLs get here. The jar file URL is the part before
			// "!/", e.g. "jar:file:/x/lib.jar!/a/B.class" gives "/x/lib.jar".
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			return new File(connection.getJarFileURL().toURI());
		} catch (IOException | URISyntaxException e) {
			throw new IllegalArgumentException("Invalid jar URL: " + url, e);
		}
	}

	/**
	 * Extracts the files of the zip whose names start with the prefix to the target directory (the prefix is
	 * removed from the paths). Returns the extracted paths relative to the target directory.
	 */
	public static List<String> unzip(ZipFile zip, File targetDirectory, String entryPrefix) throws IOException {
		List<String> extractedPaths = new ArrayList<>();
		// The trailing separator keeps a sibling such as "/tmp/out2" from passing the prefix test
		// for "/tmp/out".
		String canonicalTarget = targetDirectory.getCanonicalPath() + File.separator;
		Enumeration<ZipArchiveEntry> entries = zip.getEntries();
		while (entries.hasMoreElements()) {
			ZipArchiveEntry entry = entries.nextElement();
			String name = normalizeSeparators(entry.getName());
			// Directory entries are skipped; directories appear only as parents of extracted
			// files, so empty directories are not created.
			if (entry.isDirectory() || !name.startsWith(entryPrefix)) {
				continue;
			}
			// The prefix is compared with the "/"-normalized name. An empty prefix extracts every
			// file.
			String relativePath = StringUtils.stripPrefix(name.substring(entryPrefix.length()), "/");
			File targetFile = new File(targetDirectory, relativePath);
			// The canonical check, done before any directory is created, rejects names such as
			// "../x" that resolve outside the target.
			if (!targetFile.getCanonicalPath().startsWith(canonicalTarget)) {
				throw new IOException("Zip entry " + entry.getName() + " lies outside the target directory.");
			}
			ensureParentDirectoryExists(targetFile);
			try (InputStream stream = zip.getInputStream(entry)) {
				// Existing files are overwritten.
				Files.copy(stream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			extractedPaths.add(relativePath);
		}
		return extractedPaths;
	}

	/** Closes the closeable, ignoring null and any exception. */
	public static void close(Closeable closeable) {
		IOUtils.closeQuietly(closeable);
	}
}
