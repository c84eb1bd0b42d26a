package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Tests that backups kept in the {@link TemporaryFileIndex} survive storing in chunks and an
 * export/import of the store as done by the backup writer and reader.
 */
class TemporaryFileIndexTest {

	@Test
	void fileSurvivesChunkingAndStoreExportImport() throws Exception {
		byte[] content = new byte[2_500_000];
		new Random(42).nextBytes(content);

		SchemaAwareStorageSystem source = newStorageSystem();
		TemporaryFileIndex sourceIndex = source.openGlobalIndex(TemporaryFileIndex.class);
		String name = sourceIndex.getTemporaryFileName();
		try (OutputStream out = sourceIndex.writeFile(name)) {
			out.write(content);
		}

		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(exported)) {
			StorageUtils.exportStore(source.openStore("temp-files"), out);
		}
		SchemaAwareStorageSystem target = newStorageSystem();
		StorageUtils.importStore(target.openStore("temp-files"),
				new DataInputStream(new ByteArrayInputStream(exported.toByteArray())));

		TemporaryFileIndex targetIndex = target.openGlobalIndex(TemporaryFileIndex.class);
		assertTrue(targetIndex.fileExists(name));
		try (InputStream in = targetIndex.readFile(name)) {
			assertArrayEquals(content, in.readAllBytes());
		}

		targetIndex.deleteFile(name);
		assertFalse(targetIndex.fileExists(name));
	}

	private static SchemaAwareStorageSystem newStorageSystem() throws Exception {
		return new SchemaAwareStorageSystem(new InMemoryStorageSystemProvider().openStorageSystem("global"),
				StorageCacheRegistry.createStandaloneCacheProvider());
	}
}
