package com.melnevo.index.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Stores frozen migration classes under their original names and reads them back. */
class ClassNameMigratorTest {

	/** The class name under which the values are stored. */
	private static final String STORED_CLASS_NAME = "org.example.shared.Record";

	/** The current form of the stored class, written by a migration. */
	static class MigratedRecord implements Serializable {

		/**
		 * Equal to UnmigratedRecord's value; Java deserialization rejects a stream whose
		 * serialVersionUID differs from that of the reading class.
		 */
		private static final long serialVersionUID = 1L;

		/** A name. */
		String name;

		/** A list of tags. */
		List<String> tags = new ArrayList<>();
	}

	/** The frozen copy used to read stored values of the class. */
	static class UnmigratedRecord implements Serializable {

		private static final long serialVersionUID = 1L;

		/** A name. */
		String name;

		/** A list of tags. */
		List<String> tags;
	}

	/** A value written under the stored name is read into the frozen copy with all its data. */
	@Test
	void valuesAreStoredUnderOriginalClassName() throws Exception {
		ClassNameMigrator writer = new ClassNameMigrator();
		// Writes MigratedRecord under the stored name rather than its own.
		writer.registerMigratedClass(STORED_CLASS_NAME, MigratedRecord.class);
		MigratedRecord record = new MigratedRecord();
		record.name = "first";
		record.tags.addAll(Arrays.asList("a", "b"));
		byte[] stored = writer.serialize(record);

		ClassNameMigrator reader = new ClassNameMigrator();
		// Maps the stored name to the frozen copy for reading.
		reader.registerIntermediateClass(STORED_CLASS_NAME, UnmigratedRecord.class);
		UnmigratedRecord read = reader.deserialize(stored);

		assertEquals("first", read.name);
		assertEquals(Arrays.asList("a", "b"), read.tags);
	}
}
