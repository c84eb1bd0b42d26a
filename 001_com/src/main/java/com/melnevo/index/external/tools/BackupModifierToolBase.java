package com.melnevo.index.external.tools;

import com.melnevo.index.backup.read.BackupReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Base class for command line tools that write new backups based on the content
 * of given backups IO-efficiently.
 */
public abstract class BackupModifierToolBase extends CommandLineBase {

	/** The backup name provided. */
	protected String backupFilename;

	/** An optional timestamp to end the interval at. */
	protected long endTimestamp = Long.MAX_VALUE;

	/** Main method. */
	protected void run() {
		// The input is read a first time only to check its version, so a wrong version exits
		// before any output file is created.
		File inputFile = checkPreconditions();

		// The output name comes from the input name, for example "b.zip" becomes "b-new.zip". A
		// name without a ".zip" ending gets "-new.zip" appended, so the output never points at the
		// input file itself.
		File newBackup = new File(backupFilename.replaceFirst("(\\.zip)?$", "-new.zip"));
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(newBackup))) {
			// Zip64 is forced because entry sizes are not known before writing, and large backups
			// can exceed the classic ZIP limits.
			zos.setUseZip64(Zip64Mode.Always);
			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
				processZip(zis, zos);
			}

			System.out.println();
			System.out.println("Done, new backup written to:");
			System.out.println(newBackup.getAbsolutePath());
		} catch (IOException e) {
			exitWithMessage("Failed to read or write ZIP file: " + e.getMessage(), e);
		}
	}

	/** Check basic preconditions on file and command line arguments. */
	protected File checkPreconditions() {
		exitIfTrue(backupFilename == null, "Must provide name of backup file!");
		File inputFile = new File(backupFilename);
		exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");
		exitIfUnexpectedVersion(inputFile);
		return inputFile;
	}

	/** Checks that the backup has an expected storage system version. */
	private void exitIfUnexpectedVersion(File inputFile) {
		// The version check uses its own stream, so reading the version entry does not move the
		// stream that processZip reads later.
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile))) {
			EStorageSystemVersion version = BackupReader.extractVersionEntry(zis);
			exitIfFalse(version == getExpectedStorageSystemVersion(),
					"The version of the backup file does not match the version of this Melnevo instance. Please use "
							+ "Melnevo import to convert the backup first! Got " + version + ", expected "
							+ getExpectedStorageSystemVersion());
		} catch (IOException e) {
			exitWithMessage("Failed to read ZIP file: " + e.getMessage(), e);
		}
	}

	/** Return the expected storage system version. */
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.CURRENT_VERSION;
	}

	/** Process the entire zip. */
	private void processZip(ZipArchiveInputStream zis, ZipArchiveOutputStream zos) throws IOException {
		ZipArchiveEntry entry;

		while ((entry = zis.getNextZipEntry()) != null) {
			ZipArchiveEntry newEntry = new ZipArchiveEntry(entry);
			// The copied entry keeps its old metadata, but it is recompressed and may change
			// content, so the compressed size is reset for the output stream to work out.
			newEntry.setCompressedSize(-1);
			zos.putArchiveEntry(newEntry);

			String entryName = entry.getName();
			// Only entries whose last path segment is the changed store name are rewritten; all
			// others are copied byte for byte.
			if (entryName.endsWith("/" + getChangedStoreName())) {
				InMemoryStore store = new InMemoryStore();
				try {
					System.out.println("Reading " + entryName);
					// The zip stream is not closed here, because it has to stay open for the
					// following entries.
					StorageUtils.importStore(store, new DataInputStream(zis));
					processStore(store, zos);
				} catch (StorageException e) {
					exitWithMessage("Failed to read store " + entryName + ": " + e.getMessage(), e);
				}
			} else {
				// otherwise simply copy
				FileSystemUtils.copy(zis, zos);
			}
			// Each entry must be closed before the next putArchiveEntry call.
			zos.closeArchiveEntry();
		}
	}

	/** Returns the name of the store that gets changed by this tool. */
	protected abstract String getChangedStoreName();

	/**
	 * This is called when each store is parsed. It needs to be implemented by
	 * the programmer and should transform the input store and write the results
	 * into the output store.
	 */
	protected abstract void processStore(InMemoryStore store, ZipArchiveOutputStream zos)
			throws StorageException, IOException;

	/**
	 * Utility method that serializes the given store into the given
	 * zipOutputStream.
	 */
	protected static void writeOutputStore(ZipArchiveOutputStream zos, InMemoryStore outputStore)
			throws StorageException, IOException {
		// The DataOutputStream is only flushed and never closed, because closing it would also
		// close the zip stream that is still in use.
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);

		// write output
		dos.flush();

	}

	/**
	 * Sets the timestamp to end the data import at. This option is optional.
	 */
	@Option(shortName = 'e', longName = "end", description = "The timestamp to end with.")
	public void setEndTimestamp(long timestamp) {
		// Long.MAX_VALUE marks "not set", so giving exactly that value explicitly still allows the
		// option to be set again.
		exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		this.endTimestamp = timestamp;
	}

	/** Sets the name of the file to work with. */
	@Option(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
	public void setBackupFilename(String filename) {
		// Null means not set; giving the option twice exits the tool.
		exitIfFalse(backupFilename == null, "May only set filename once!");
		this.backupFilename = filename;
	}

	/** Exit the application with an error in case the predicate is false. */
	protected static void exitIfFalse(boolean predicate, String error) {
		exitIfTrue(!predicate, error);
	}

	/**
	 * Exit the application with an error in case the predicate is true. The
	 * given message will be printed to stderr.
	 */
	protected static void exitIfTrue(boolean predicate, String error) {
		if (predicate) {
			exitWithMessage(error, null);
		}
	}

	/** Exit the application with an error, printing the given message. */
	protected static void exitWithMessage(String message, Exception e) {
		System.err.println(message);
		if (e != null) {
			e.printStackTrace();
		}

		// Exits with status 1 in every case. Callers rely on this never returning, but code right
		// after an exit call in a try block could still run if the exit is intercepted.
		System.exit(1);
	}

}
