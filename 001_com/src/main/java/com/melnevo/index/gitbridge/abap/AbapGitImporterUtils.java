package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains constants and helper functions for the {@link AbapGitImporter}.
 */
public abstract class AbapGitImporterUtils {

    /** Path prefix for ABAP repository objects within the archive. */
    public static final String ABAP_SOURCES_PREFIX = "sources/";

    /** XML file with information on deleted ABAP elements. */
    public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

    /** XML file with information on ABAP elements whose paths changed. */
    public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

    /**
     * XML file which contains the metadata of objects like their authors and timestamps of their creation, owning
     * transports, etc.
     */
    public static final String OBJECT_META_DATA_XML_FILE = "object_meta_data.xml";

    /**
     * XML file with the from-to-path mapping for changed packages between the last change and this one.
     */
    public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

    /** Information about the ZIP export itself. */
    public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

    /**
     * File containing information about errors encountered during export.
     */
    public static final String EXPORT_LOG_FILE = "export_log.txt";

    /** The date and time pattern of log messages written to {@value #EXPORT_LOG_FILE}. */
    private static final String EXPORT_LOG_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
    private static final DateTimeFormatter EXPORT_LOG_DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern(EXPORT_LOG_DATE_TIME_FORMAT);

    /**
     * The maximum time gap between the creation dates of two elements so that they can be considered to be part of the
     * same commit.
     */
    public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 180;

    /** Get the "to date" and "to time" of a ZIP file. */
    private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(\\d{3})?.*\\.zip");

    /** Extracts the three character system ID from ZIP file names. */
    private static final Pattern ZIP_SYSID_PATTERN = Pattern.compile(".*_([A-Z][A-Z0-9]{2})_.*\\.zip");

    /**
     * Date format for "to date" and "to time" params of ZIP files.
     */
    public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

    /** Corresponding formatter. */
    public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(ZIP_TIMESTAMP_FORMAT);

    /**
     * Name of the subfolder of the archive directory where zip files without modifications are moved to.
     */
    private static final String ARCHIVE_UNMODIFIED = "_unmodified";

    /**
     * Returns the Date from the zip file name based on {@link #ZIP_TIMESTAMP_PATTERN}, or null if the file name
     * contains no timestamp.
     */
    static Instant getZipFileDate(File zipFile) {
        Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
        if (!matcher.matches()) {
            return null;
        }

        // The milliseconds group is optional, so "000" pads names like "..._20240101-120000.zip"
        // to the 18-character form the formatter expects.
        String timestamp = matcher.group(1) + StringUtils.defaultIfNull(matcher.group(2), "000");
        try {
            // File names carry no zone, so the timestamp is read in the JVM's default zone; the
            // same name can map to different instants on different hosts.
            return ZonedDateTime.of(LocalDateTime.parse(timestamp, ZIP_TIMESTAMP_FORMATTER), ZoneId.systemDefault())
                    .toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Get the system ID from the ZIP file name, or {@link Optional#empty()} if none could be found.
     */
    static Optional<String> getZipFileSystemId(File zipFile) {
        Matcher matcher = ZIP_SYSID_PATTERN.matcher(zipFile.getName());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return Optional.of(matcher.group(1));
    }

    /**
     * Finds and sorts chronologically the zip files that resulted from ABAP exports.
     */
    public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException(directory.getAbsolutePath() + " is not a directory.");
        }

        // Zips without a parsable timestamp are skipped entirely, which also guarantees the sort
        // below never compares null dates.
        File[] zipFiles = directory.listFiles(file -> file.getName().toLowerCase().endsWith(".zip")
                && getZipFileDate(file) != null);
        // listFiles returns null on an I/O error even though the directory check passed.
        if (zipFiles == null) {
            throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
        }
        // getZipFileDate is parsed again for each comparison; zips with identical timestamps keep
        // no defined order relative to each other.
        Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));
        return CollectionUtils.mapWithException(Arrays.asList(zipFiles), zipFile -> new CanonicalFile(zipFile));
    }

    /**
     * Reads a whole entry into memory and decodes it with the given charset; read failures are
     * wrapped in GitBridgeException.
     */
    public static String readContent(ZipFile zipFile, String entryName, Charset encoding) throws GitBridgeException {
        try {
            return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), encoding);
        } catch (IOException e) {
            throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
        }
    }

    /**
     * Read ABAP source content from the given ZIP entry and return it as a String.
     */
    public static String readTextContent(ZipFile zipFile, String entryName) throws GitBridgeException {
        return readContent(zipFile, entryName, AbapUtils.ABAP_ENCODING);
    }

    /**
     * XML metadata files are decoded as UTF-8, unlike ABAP sources, which use
     * AbapUtils.ABAP_ENCODING.
     */
    public static String readXmlContent(ZipFile zipFile, String entryName) throws GitBridgeException {
        return readContent(zipFile, entryName, StandardCharsets.UTF_8);
    }

    /**
     * Create a {@link ParsedAbapElementPath} from a worktree path.
     */
    public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
        try {
            return new ParsedAbapElementPath(path);
        } catch (SolmeRioException e) {
            throw new GitBridgeException(
                    "Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
        }
    }

    /**
     * Build the offset from UTC based on the time zone obtained from SAP, given in seconds.
     * <p>
     * Use the current system offset if the retrieved value is empty or invalid.
     */
    public static ZoneOffset buildTimeZone(String syTzone) {
        // The SAP value is an offset in seconds, e.g. "3600" becomes +01:00. Non-numeric values or
        // values outside ±18 hours fall back to the host's current offset.
        if (StringUtils.isEmpty(syTzone)) {
            return ZonedDateTime.now().getOffset();
        }
        try {
            int sapOffset = Integer.parseInt(syTzone);
            return ZoneOffset.ofTotalSeconds(sapOffset);
        } catch (NumberFormatException | DateTimeException e) {
            return ZonedDateTime.now().getOffset();
        }
    }

    /**
     * Move ABAP zip files into sub-directories based on status
     *
     * @param file
     *            the ABAP zip file
     * @param containsModifications
     *            whether or not the given ABAP zip file contains any {@link #ABAP_SOURCES_PREFIX} entries
     * @param archiveDirectory
     *            the directory to which the processed ABAP zip should be moved to. If null do nothing.
     */
    public static void archiveAbapZip(File file, boolean containsModifications, File archiveDirectory)
            throws GitBridgeException {
        // nothing to archive
        if (archiveDirectory == null) {
            return;
        }

        if (!containsModifications) {
            // Zips without source entries go into the "_unmodified" subfolder so that they stay
            // apart from zips that changed the work tree.
            archiveDirectory = new File(archiveDirectory, ARCHIVE_UNMODIFIED);
        }

        File destinationPath = new File(archiveDirectory, file.getName());
        try {
            // The target folder is created first so the rename cannot fail for a missing
            // directory.
            FileSystemUtils.ensureDirectoryExists(archiveDirectory);
            FileSystemUtils.renameFileTo(file, destinationPath);
        } catch (IOException e) {
            throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
        }
    }

    /** Returns a date in the format of the log conform to configured time zone. */
    public static OffsetDateTime buildExportLogDate(String logTime, ZoneOffset zoneOffset) {
        // Throws DateTimeParseException when logTime does not match "MM/dd/yyyy HH:mm:ss".
        return OffsetDateTime.of(LocalDateTime.parse(logTime, EXPORT_LOG_DATE_TIME_FORMATTER), zoneOffset);
    }

    /**
     * Checks whether the ZIP file contains entries in the {@link #ABAP_SOURCES_PREFIX} directory.
     */
    public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
        Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            if (entries.nextElement().getName().startsWith(ABAP_SOURCES_PREFIX)) {
                return true;
            }
        }
        return false;
    }
}
