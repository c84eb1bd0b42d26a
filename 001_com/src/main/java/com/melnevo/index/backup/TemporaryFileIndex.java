package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A temporary storage index for arbitrary sized binary chunks, that should not interfere with the regular indexes.
 */
@Index(name = "temp-files")
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Each stored file gets chunked into chunks of this size.
	 */
	private static final int CHUNK_SIZE_BYTES = 1024 * 1024;

	/** The lock used for obtaining temporary file names */
	private static final String TEMPORARY_FILE_NAME_LOCK = "temp-file-lock";

	/** Constructor */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Write a new file. The file is stored in chunks of constant size, except for the last (possibly shorter) batch.
	 */
	public OutputStream writeFile(String name) {
		return new TemporaryFileIndexOutputStream(name);
	}

	/** Read a file. */
	public InputStream readFile(String name) {
		return new TemporaryFileIndexInputStream(name);
	}

	/** Test if a file exists. */
	public boolean fileExists(String name) throws StorageException {
		// Chunk 0 is written for every file, and getTemporaryFileName reserves a name by storing
		// an empty chunk 0, so a reserved but unwritten name also counts as existing.
		return (store.get(makeChunkKey(name, 0)) != null);
	}

	/**
	 * Return a new (so far unused) temporary file name. Thread-safe. The returned file name is a random UUID, thus
	 * different users of this index will not interfere with each other.
	 */
	public String getTemporaryFileName() throws StorageException {
		// The store lock serializes the existence check and the reservation below, so two callers
		// cannot both pick and reserve the same name.
		Lock lock = store.obtainLock(TEMPORARY_FILE_NAME_LOCK);
		lock.lock();
		try {
			String name;
			do {
				name = UUID.randomUUID().toString();
			} while (fileExists(name));
			// store (empty) value, so the name is blocked and will still be blocked until
			// the associated file data is stored
			store.put(makeChunkKey(name, 0), new byte[] {});
			return name;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the identified files (all chunks) from the store.
	 */
	public void deleteFile(String name) throws StorageException {
		byte[] prefix = StringUtils.stringToBytes(name);
		// Chunk keys are the name bytes plus a 4-byte chunk number, so only keys exactly 4 bytes
		// longer than the prefix belong to this file; longer keys are another file whose name
		// starts with this one.
		List<byte[]> keys = CollectionUtils.filter(StorageUtils.listKeysStartingWith(prefix, store),
				key -> key.length == prefix.length + 4);
		store.remove(keys);
	}

	/**
	 * Create the key to be used for a certain chunk of a file.
	 */
	private static byte[] makeChunkKey(String name, int chunk) {
		// The chunk number is appended as 4 bytes; the length check in deleteFile depends on this
		// fixed width.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(name), ByteArrayUtils.intToByteArray(chunk));
	}

	/** {@link OutputStream} for {@link TemporaryFileIndex}. */
	private final class TemporaryFileIndexOutputStream extends OutputStream {

		/** Name of the file */
		private final String name;

		/** Chunk currently being filled */
		private int chunk = 0;

		/** Data of current chunk. */
		private byte[] data = new byte[CHUNK_SIZE_BYTES];

		/** Index in {@link #data} to write next byte to. */
		private int dataIndex = 0;

		/** Constructor. */
		private TemporaryFileIndexOutputStream(String name) {
			this.name = name;
		}

		/** {@inheritDoc} */
		@Override
		public void write(int b) throws IOException {
			// No bounds check is needed here, because a full buffer is flushed and reset right
			// after the byte that fills it.
			data[dataIndex] = (byte) b;
			++dataIndex;

			// Flushing exactly at the chunk size keeps every chunk except the last at
			// CHUNK_SIZE_BYTES, which the reader relies on to detect chunk ends.
			if (dataIndex == CHUNK_SIZE_BYTES) {
				flush();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void flush() throws IOException {
			byte[] value = data;
			// A partial chunk is stored as a trimmed copy, so its stored length marks the end of
			// the file; for example, 1.5 MB of data gives chunk 0 at 1 MB and chunk 1 at 0.5 MB.
			if (dataIndex < data.length) {
				// copy useful data to new byte array
				value = Arrays.copyOf(data, dataIndex);
			}

			try {
				store.put(makeChunkKey(name, chunk), value);
			} catch (StorageException e) {
				throw new IOException(e);
			}

			// A partial chunk keeps its number, so a later flush or close rewrites the same key
			// with more data instead of starting a new chunk.
			if (dataIndex == data.length) {
				dataIndex = 0;
				++chunk;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			// Close only flushes. A file whose size is an exact multiple of the chunk size also
			// writes an empty trailing chunk, which the reader treats as the end of the stream.
			flush();
		}
	}

	/** {@link InputStream} for {@link TemporaryFileIndex}. */
	private final class TemporaryFileIndexInputStream extends InputStream {

		/** Name of the file */
		private final String name;

		/** Chunk currently being read */
		private int chunk = 0;

		/** Data of current chunk. */
		private byte[] data;

		/** Index in {@link #data} to read next byte from. */
		private int dataIndex = 0;

		/** Constructor. */
		private TemporaryFileIndexInputStream(String name) {
			this.name = name;
		}

		/** {@inheritDoc} */
		@Override
		public int read() throws IOException {
			// Chunk 0 is fetched lazily on the first read, so creating the stream touches no
			// storage.
			if (data == null) {
				// initialize on first read
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}

			if (data == null) {
				// empty file -> return "end of stream" right away
				return -1;
			}

			// Only full-size chunks are followed by another chunk, so reaching CHUNK_SIZE_BYTES is
			// the signal to load the next one.
			if (dataIndex >= CHUNK_SIZE_BYTES) {
				// chunk has been fully read -> switch to next chunk.
				++chunk;
				dataIndex = 0;
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
				// An empty chunk is the trailing chunk written for exact-multiple sizes, or the
				// reservation placeholder.
				if (data == null || data.length == 0) {
					// cannot read chunk -> no more chunks -> return end of stream
					return -1;
				}
			}

			// A shorter chunk is the last one, so running past its end is the end of the file;
			// this also covers an empty chunk 0.
			if (dataIndex >= data.length) {
				// chunk has been partially read -> no more data
				return -1;
			}
			// The mask maps the signed byte into 0..255, so the data byte 0xFF is not mistaken for
			// -1, the end-of-stream marker.
			return (data[dataIndex++] & 0xff);
		}
	}
}
