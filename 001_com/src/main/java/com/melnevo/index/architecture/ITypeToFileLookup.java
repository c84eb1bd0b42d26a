package com.melnevo.index.architecture;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/** Connects types and files by offering a lookup for types to files. */
public interface ITypeToFileLookup {

	/** Returns the files which implement the passed type */
	List<String> getFilesForType(String type);

	/**
	 * Returns all files contained in the repository
	 */
	Set<String> getAllFiles();

	/**
	 * Picks the lookup by architecture kind: file-based architectures map each type name to
	 * itself, all others go through the type-to-files map. Both share the same set of all files.
	 */
	static ITypeToFileLookup create(ArchitectureDefinition architectureDefinition,
									ListMap<String, String> typeToFilesLookup) {
		if (architectureDefinition.isFileBased()) {
			return new IdentityTypeLookup(typeToFilesLookup);
		} else {
			return new TypeToFileLookup(typeToFilesLookup);
		}
	}

	/** Lookup that resolves types to files via the type-to-files map. */
	class TypeToFileLookup implements ITypeToFileLookup {

		private final ListMap<String, String> typeToFilesLookup;
		private final Set<String> files;

		private TypeToFileLookup(ListMap<String, String> typeToFilesLookup) {
			this.typeToFilesLookup = typeToFilesLookup;
			// Collects every file named in the map once; a file implementing several types appears
			// only once here.
			this.files = new HashSet<>(typeToFilesLookup.getValues());
		}

		@Override
		public List<String> getFilesForType(String type) {
			// Unknown types give an empty list, not null.
			return typeToFilesLookup.getCollectionOrEmpty(type);
		}

		@Override
		public Set<String> getAllFiles() {
			return files;
		}
	}

	/** Lookup for file-based architectures, where a type is its own file. */
	class IdentityTypeLookup extends TypeToFileLookup {

		private IdentityTypeLookup(ListMap<String, String> typeToFilesLookup) {
			super(typeToFilesLookup);
		}

		@Override
		public List<String> getFilesForType(String type) {
			// The type name is itself the file path, so the map is not consulted; the result
			// always has exactly one entry, even for unknown names.
			return Collections.singletonList(type);
		}
	}
}
