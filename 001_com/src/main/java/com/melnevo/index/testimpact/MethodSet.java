package com.melnevo.index.testimpact;

import com.google.common.collect.Sets;
import com.melnevo.commons.utils.StringPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Sorted set of full qualified method names with support for
 * serialization/deserialization.
 */
public class MethodSet implements Serializable, Iterable<String> {

	/** Serial version UID. */
	public static final long serialVersionUID = 1;

	/** The timestamp of the revision of all methods in this set. */
	private final long timestamp;

	/**
	 * Sorted to ensure identical serialization independent of insertion order
	 * and resource order
	 */
	private final TreeSet<String> methods = new TreeSet<>();

	/** Create an empty set */
	/* package */ MethodSet(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Create a set with the given methods */
	MethodSet(long timestamp, Collection<String> methods) {
		this.timestamp = timestamp;
		// Duplicates in the given collection collapse, and the set is re-sorted regardless of the
		// order they arrive in.
		this.methods.addAll(methods);
	}

	/** Clones the given set. */
	private MethodSet(MethodSet sourceMethods) {
		timestamp = sourceMethods.timestamp;
		methods.addAll(sourceMethods.methods);
	}

	/** Calculate the relative complement of two method sets, i.e. A \ B. */
	/*package*/ static MethodSet getRelativeComplement(MethodSet a, MethodSet b) {
		MethodSet complement = new MethodSet(a);
		// Only the copy is changed; neither argument is modified.
		complement.methods.removeAll(b.methods);
		return complement;
	}

	/**
	 * Computes the symmetric difference of two method sets, i.e. they have an
	 * entry that is contained in either A or B but not in both.
	 */
	/*package*/ static Set<String> getSymmetricDifference(MethodSet a, MethodSet b) {
		// This is a live view over both backing sets, so later changes to either set show up in
		// it.
		return Sets.symmetricDifference(a.methods, b.methods);
	}

	/** Merges two method sets */
	public static MethodSet merge(MethodSet a, MethodSet b) {
		// With one argument null, the other instance is returned as is rather than copied, so the
		// caller shares it.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// The merged set carries the older of the two timestamps, e.g. 100 and 250 give 100.
		MethodSet result = new MethodSet(Math.min(a.getTimestamp(), b.getTimestamp()), a.methods);
		result.methods.addAll(b.methods);
		return result;
	}

	/** Adds a method */
	public void add(String method) {
		methods.add(method);
	}

	/** Adds a collection of methods */
	public void addAll(Collection<String> method) {
		methods.addAll(method);
	}

	/** Removes a collection of methods */
	public boolean removeAll(Collection<String> methods) {
		return this.methods.removeAll(methods);
	}

	/** Returns the methods ordered alphabetically */
	@Override
	@Nonnull
	public Iterator<String> iterator() {
		return methods.iterator();
	}

	/** Converts the set to a list */
	public List<String> toList() {
		return Collections.unmodifiableList(new ArrayList<>(methods));
	}

	/** Converts the set to a set */
	public Set<String> toSet() {
		// The view stays backed by this set, so a later transform or add is visible through it.
		return Collections.unmodifiableSet(methods);
	}

	/** @return the timestamp the methods were executed with the test */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Applies a mapping function to this set of full qualified method names in
	 * place. Every mapped method name replaces the original method name;
	 * methods without a mapping are removed.
	 * 
	 * @return true if this set has changed because of the mapping
	 */
	public boolean transform(Function<String, Optional<String>> mapping) {
		List<String> mappedMethods = new ArrayList<>(methods.size());
		boolean hadChanges = false;
		// Mapped names are collected first and written back after the loop, because changing the
		// TreeSet while iterating over it would fail.
		for (String method : methods) {
			Optional<String> mappedMethod = mapping.apply(method);
			if (!mappedMethod.isPresent()) {
				hadChanges = true;
				continue;
			}

			// Two methods mapping to the same name merge into one entry, and a name that maps to
			// itself counts as unchanged.
			hadChanges = hadChanges || !method.equals(mappedMethod.get());
			mappedMethods.add(mappedMethod.get());
		}
		methods.clear();
		methods.addAll(mappedMethods);
		return hadChanges;
	}

	/**
	 * Returns an unmodifiable view of the full qualified method names in this
	 * method set.
	 */
	public Set<String> getMethodKeys() {
		return CollectionUtils.asUnmodifiable(methods);
	}

	/**
	 * @return true if there are no methods in this Method set.
	 */
	public boolean isEmpty() {
		return methods.isEmpty();
	}

	/** Serializes the set into a byte array. */
	byte[] serialize() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				// The layout is timestamp (8 bytes), count (4 bytes), then each name in sorted
				// order, so equal sets give equal bytes; deserialize reads the same order.
				dos.writeLong(timestamp);

				dos.writeInt(methods.size());
				for (String method : methods) {
					// writeUTF throws for a name whose encoded form exceeds 65535 bytes.
					dos.writeUTF(method);
				}

				dos.flush();
				return baos.toByteArray();
			}
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/** Deserializes the given serialized data into a set. */
	static MethodSet deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			long timestamp = din.readLong();
			int size = din.readInt();
			List<String> methods = new ArrayList<>(size);
			for (int i = 0; i < size; ++i) {
				// Interning lets equal names loaded from many sets share one String instance.
				methods.add(StringPool.intern(din.readUTF()));
			}
			return new MethodSet(timestamp, methods);
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

}
