package com.melnevo.index.simulink.clones;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A node in a simulink model, for use in clone detection. More precisely, a
 * tuple that identifies the content of a simulink directed acyclic graph (DAG)
 * by its top-level blocks, and (optionally) a parent ID that identifies a
 * super-block.
 */
public class SimulinkCloneFragment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator of uniform path and parent ID in their raw forms. */
	static final String SEPARATOR = "##";

	/** The uniform path of the file containing this node. */
	private final String uniformPath;

	/** The path of the parent block. */
	private final String parentId;

	/** The names (i.e., top-level blocks) of children this node. */
	private final List<String> blockNames;

	/** Hash of the content of this node, for use in clone detection. */
	private final MD5Digest hash;

	/** Constructor. */
	public SimulinkCloneFragment(String uniformPath, String parentId, List<String> blockNames, MD5Digest hash) {
		this.uniformPath = uniformPath;
		this.parentId = parentId;
		this.blockNames = blockNames;
		this.hash = hash;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the path of the parent. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the fragment's children. */
	public List<String> getBlockNames() {
		return blockNames;
	}

	/** Returns the fragment's hash. */
	public MD5Digest getHash() {
		return hash;
	}

	/** Returns the uniform path-parent ID pair that identifies this fragment. */
	public Pair<String, String> getUniformPathAndParentId() {
		return Pair.createPair(uniformPath, parentId);
	}

	/** Returns the raw key for this node. */
	String getRawKey() {
		return buildRawKey(uniformPath, parentId);
	}

	/** Builds the raw key for the given components. */
	public static String buildRawKey(String uniformPath, String parentId) {
		// Example: "models/a.mdl" and "sys/sub" give "models/a.mdl##sys/sub". All keys of one
		// model share the prefix path + "##", which the index uses to scan and delete per model.
		return uniformPath + SEPARATOR + parentId;
	}

	/** Splits a raw key into uniform path and parent ID. */
	public static Pair<String, String> splitRawKey(String rawKey) {
		// The limit of 2 splits only at the first "##", so a parent ID may itself contain "##". A
		// key without the separator yields one part, and parts[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = rawKey.split(SEPARATOR, 2);
		return Pair.createPair(parts[0], parts[1]);
	}

}
