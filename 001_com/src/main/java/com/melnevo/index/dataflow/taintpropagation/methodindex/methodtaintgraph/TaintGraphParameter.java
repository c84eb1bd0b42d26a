package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A {@link TaintGraphReferenceBase} that represents a parameter inside a method.
 */
public class TaintGraphParameter extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	private final int parameterIndex;

	/**
	 * The modifiers associated with this parameter.
	 */
	private final EnumSet<EParameterModifier> modifiers;

	/** Whether the parameter is strictly necessary for function to work */
	private boolean isOptional;

	/** The modifiers a parameter can have */
	public enum EParameterModifier {
		/** The reference is specified by == or data is overwritten on a memlocation. */
		CHANGING,

		/** The reference is used for reading. Can be freely combined with EXPORTING if e.g. updating a mutable field. */
		USING,

		/** Imports data from outside into the reference. */
		IMPORTING,

		/** Exports data from the reference to outside locations, regardless of the state before execution of the method. */
		EXPORTING,

		/**
		 * Denotes that the parameter is passed by value.
		 */
		VALUE
	}

	public TaintGraphParameter(String identifier, int parameterIndex, boolean isOptional, String ssaIndex,
							   ElementLocation location, String referenceContainerMethodId,
							   EParameterModifier... modifiers) {
		this(identifier, parameterIndex, isOptional, ssaIndex, Arrays.asList(modifiers), location, referenceContainerMethodId);
	}

	public TaintGraphParameter(String identifier, int parameterIndex, boolean isOptional, String ssaIndex, List<EParameterModifier> modifiers,
							   ElementLocation location, String referenceContainerMethodId) {
		super(identifier, ssaIndex, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		this.isOptional = isOptional;

		// EnumSet.copyOf throws on an empty plain collection because it cannot infer the enum
		// type, so the empty case is handled separately.
		if (modifiers.isEmpty()) {
			this.modifiers = EnumSet.noneOf(EParameterModifier.class);
		} else {
			this.modifiers = EnumSet.copyOf(modifiers);
		}
	}

	/**
	 * Creates a copy with the given modifier set, used when cloning with a new SSA index.
	 */
	private TaintGraphParameter(String identifier, Integer parameterIndex, String ssaIndex,
			EnumSet<EParameterModifier> modifiers, ElementLocation location, String referenceContainerMethodId) {
		// This constructor never assigns isOptional, so cloneWithNewSSA copies it onto the clone
		// after construction.
		super(identifier, ssaIndex, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		// The clone shares this modifier set instead of copying it; that is safe only because no
		// code here mutates the set after construction.
		this.modifiers = modifiers;
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.PARAMETER;
	}

	@Override
	public String toString() {
		return "P_" + parameterIndex + "_" + getReferenceName() + "^" + getSsaIndex();
	}

	/**
	 * Takes Modifiers and index into account for equality
	 *
	 */
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			// Two parameters equal only if they also have the same index and exactly the same
			// modifier set; isOptional and location play no part.
			return ((TaintGraphParameter) obj).parameterIndex == parameterIndex
					&& ((TaintGraphParameter) obj).modifiers.equals(modifiers);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			// Must hash the same fields that equals compares, so that equal parameters get equal
			// hash codes.
			hashCodeCache = Objects.hash(super.hashCode(), parameterIndex, modifiers);
		}
		return hashCodeCache;
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location) {
		TaintGraphParameter clone = new TaintGraphParameter(getReferenceName(), parameterIndex, ssaIndex, modifiers, location, referenceContainerMethodId);
		clone.isOptional = isOptional;
		return clone;
	}

	/** Get the {@link EParameterModifier}s of this parameter. */
	public Set<EParameterModifier> getModifiers() {
		// Callers receive a read-only view, which protects the set that clones share.
		return Collections.unmodifiableSet(modifiers);
	}

	/** Returns whether this parameter has any modifier of the ones to be searched for */
	public boolean hasAnyModifierOf(EParameterModifier... modifiersToSearchFor) {
		// With an empty argument list this returns false.
		for (EParameterModifier modifier : modifiersToSearchFor) {
			if (modifiers.contains(modifier)) {
				return true;
			}
		}
		return false;
	}

	/** Gets the index of the corresponding parameter. First parameter of a Java method is index 0. */
	public int getParameterIndex() {
		return parameterIndex;
	}

	@Override
	public String toFindingDescription() {
		return "Possibly tainted parameter `" + getReferenceName() + "`";
	}

	public boolean isOptional() {
		return isOptional;
	}
}
