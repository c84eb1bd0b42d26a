package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Version of XCloneClass that stores stable, symbolic names for the files affected
 * ({@link ExternalXClone} instead of XClone).
 */
public class ExternalXCloneClass implements Serializable {

	/**
	 * Instances are stored with Java serialization in the external clone index, so changing the
	 * fields breaks data that is already stored unless this value is kept in step.
	 */
	private static final long serialVersionUID = 1L;

	/** ID of clone class. */
	@JsonProperty("id")
	private final int id;
	/** Length of the simple clone clusters. */
	@JsonProperty("length")
	private final int length;
	/** The internal clones of this clone class. */
	@JsonProperty("internalClones")
	private final List<ExternalXClone> internalClones;
	/** The external clones of this clone class. */
	@JsonProperty("externalClones")
	private final List<ExternalXClone> externalClones;

	/** Constructor. */
	public ExternalXCloneClass(int id, int length, List<ExternalXClone> internalClones,
			List<ExternalXClone> externalClones) {
		this.id = id;
		this.length = length;
		this.internalClones = internalClones;
		this.externalClones = externalClones;
	}

	/** Getter. */
	public int getId() {
		return id;
	}

	/** Getter. */
	public int getLength() {
		return length;
	}

	/** Getter. */
	public List<ExternalXClone> getInternalClones() {
		return internalClones;
	}

	/** Getter. */
	public List<ExternalXClone> getExternalClones() {
		return externalClones;
	}
}
