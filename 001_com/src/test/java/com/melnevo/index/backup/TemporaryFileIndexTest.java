/*
 * Writes about 2.5 MB of random bytes through the temporary file index of an in-memory global
 * storage system, reads them back in full and checks that the file is gone after deletion.
 */
package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Tests that backup files kept in the {@link TemporaryFileIndex} are stored in chunks, read back
 * unchanged and deleted completely.
 */
class TemporaryFileIndexTest {

	@Test
	void fileIsReadBackAndDeleted() throws Exception {
		byte[] content = new byte[2_500_000];
		// The fixed seed makes the content the same on every run, so a failure can be repeated.
		new Random(42).nextBytes(content);

		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
				new InMemoryStorageSystemProvider().openStorageSystem("global"),
				StorageCacheRegistry.createStandaloneCacheProvider());
		TemporaryFileIndex index = storageSystem.openGlobalIndex(TemporaryFileIndex.class);
		String name = index.getTemporaryFileName();
		// Closing the stream through try-with-resources ends the write before the file is checked
		// or read.
		try (OutputStream out = index.writeFile(name)) {
			out.write(content);
		}

		assertTrue(index.fileExists(name));
		try (InputStream in = index.readFile(name)) {
			// readAllBytes reads the whole stream, and the array must match in length and in every
			// byte.
			assertArrayEquals(content, in.readAllBytes());
		}

		index.deleteFile(name);
		assertFalse(index.fileExists(name));
	}
}
