package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.lib.commons.assertion.CCSMAssert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The metric values of one file or directory, ordered like the entries of the {@link MetricDirectorySchema}.
 */
public class MetricDirectoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file or directory. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The values by schema position. */
	@JsonProperty("values")
	private final Object[] values;

	/** Constructor for an entry with the given number of (initially null) values. */
	public MetricDirectoryEntry(String uniformPath, int numberOfValues) {
		// All values start as null, so getValue fails at a position until setValue has filled it.
		this(uniformPath, new Object[numberOfValues]);
	}

	/** Constructor. */
	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("values") Object[] values) {
		this.uniformPath = uniformPath;
		// The array is kept as given, and getValues returns the same array, so writes through
		// either one change this entry.
		this.values = values;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values by schema position. */
	public Object[] getValues() {
		return values;
	}

	/** Returns the value at the given position, which must not be null. */
	public Object getValue(int position) {
		// A position outside the array throws ArrayIndexOutOfBoundsException before the null check
		// is reached.
		Object value = values[position];
		// The message supplier is evaluated only when the assertion fails.
		CCSMAssert.isNotNull(value, () -> "No value at position " + position + " for " + uniformPath);
		return value;
	}

	/** Returns the value at the given position, which may be null. */
	public Object getValueWithoutNullAssert(int position) {
		return values[position];
	}

	/** Sets the value at the given position. */
	public void setValue(int position, Object value) {
		values[position] = value;
	}

	@Override
	public String toString() {
		return uniformPath + ": " + Arrays.toString(values);
	}
}
