package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

import eu.cqse.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/** Contains information about renames in the code. */
public class RenameDetector implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = -4620758697396239970L;

	/** Maps old class names to all new names they have been renamed to. */
	private final PairList<String, String> classRenames = new PairList<>();

	/** Maps old method names to all new names they have been renamed to. */
	private final PairList<String, String> methodRenames = new PairList<>();

	/** Map version of {@link #methodRenames}. */
	private transient SetMap<String, String> methodRenamesMap;

	/** Map version of {@link #classRenames}. */
	private transient SetMap<String, String> classRenamesMap;

	/**
	 * Stack of variable renames per nested scope. Each entry in the stack maps old
	 * variables to the new variables they were renamed to in the respective scope.
	 */
	private final Stack<Map<TypedVariable, TypedVariable>> variableRenames = new Stack<>();

	/**
	 * Detects renames between the two versions pointed to in the match. Returns
	 * whether any renames have been detected.
	 */
	public boolean detectRenames(List<MatchRegion> regions) {
		// Class renames are detected first, but both detections always run. The compound
		// assignment keeps the method pass from being skipped.
		boolean newRenamingsDetected = detectClassRenames(regions);
		newRenamingsDetected |= detectMethodRenames(regions);
		// The lookup maps are rebuilt from the full pair lists after every call. They are
		// transient, so the query methods fail until detectRenames has run once on this instance.
		computeMaps();
		return newRenamingsDetected;
	}

	/**
	 * Detect class renames. Returns whether any new renames have been detected.
	 */
	private boolean detectClassRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;
		PairList<ClassId, ClassId> classRenamings = getClassRenamingsFromMatchedMethods(regions);

		for (Pair<ClassId, ClassId> classRenaming : classRenamings) {
			String oldName = classRenaming.getFirst().plainClassName;
			String newName = classRenaming.getSecond().plainClassName;
			classRenames.add(oldName, newName);
			// Identity pairs are still recorded, so an unchanged class counts as a known rule.
			// Only a differing name reports a new rename.
			newRenamings |= !oldName.equals(newName);
		}
		return newRenamings;
	}

	/** Identify renames of classes based on their matched methods. */
	private static PairList<ClassId, ClassId> getClassRenamingsFromMatchedMethods(List<MatchRegion> regions) {
		Map<ClassId, CounterSet<ClassId>> methodMoveCounter = new HashMap<>();
		for (MatchRegion newRegion : regions) {
			MatchRegion oldRegion = newRegion.getMatch();

			// Regions without a match, or without a parent class on either side, cannot vote for a
			// class rename.
			if (!newRegion.isMatched() || oldRegion.getParentName() == null || newRegion.getParentName() == null) {
				continue;
			}

			ClassId oldClass = new ClassId(oldRegion);
			ClassId newClass = new ClassId(newRegion);

			CounterSet<ClassId> successorCounter = methodMoveCounter.get(oldClass);
			if (successorCounter == null) {
				successorCounter = new CounterSet<>();
				methodMoveCounter.put(oldClass, successorCounter);
			}
			successorCounter.inc(newClass);
		}

		PairList<ClassId, ClassId> renameList = new PairList<>();
		for (Map.Entry<ClassId, CounterSet<ClassId>> matchedMethodsPerClass : methodMoveCounter.entrySet()) {
			// The old class is mapped to the new class that received most of its matched methods.
			// For example, if 3 methods went to B and 1 to C, A is renamed to B. Every key has at
			// least one count, so get(0) always exists.
			ClassId newClassId = matchedMethodsPerClass.getValue().getKeysByValueDescending().get(0);
			ClassId oldClassId = matchedMethodsPerClass.getKey();
			renameList.add(oldClassId, newClassId);
		}
		return renameList;
	}

	/** Identifies a class by its file path and name. */
	private static class ClassId {

		/** Path to file containing the class. */
		private String uniformPath;

		/** Name of the class. */
		private String plainClassName;

		/** Constructor */
		private ClassId(MatchRegion region) {
			uniformPath = region.getUniformPath();
			plainClassName = region.getParentName();

			// Case-insensitive languages are lower-cased, so ids differing only in case are equal.
			// The class name used for renames is lower-cased the same way.
			if (!region.getLanguage().isCaseSensitive()) {
				uniformPath = uniformPath.toLowerCase();
				plainClassName = plainClassName.toLowerCase();
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, plainClassName);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ClassId other = (ClassId) obj;
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(plainClassName, other.plainClassName);
		}
	}

	/**
	 * Detect method renames between the two versions. Returns whether any new
	 * renames have been detected.
	 */
	private boolean detectMethodRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;
		for (MatchRegion newRegion : regions) {
			if (newRegion.isMatched()) {
				String oldName = buildMethodId(newRegion.getMatch());
				String newName = buildMethodId(newRegion);
				methodRenames.add(oldName, newName);
				// Every matched region adds a pair, even an unchanged one. Duplicate pairs
				// collapse only in the set map.
				newRenamings |= !oldName.equals(newName);
			}
		}
		return newRenamings;
	}

	/**
	 * Simple method ID consisting only of the method name, without parameters or
	 * namespace. Lower-cased for case-insensitive languages.
	 */
	private static String buildMethodId(MatchRegion region) {
		String methodId = region.getSimpleName();
		if (!region.getLanguage().isCaseSensitive()) {
			return methodId.toLowerCase();
		}
		return methodId;
	}

	/** Compute maps. */
	private void computeMaps() {
		classRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : classRenames) {
			classRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
		methodRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : methodRenames) {
			methodRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
	}

	/** Resets the variable scopes to a single empty scope. */
	public void reset() {
		variableRenames.clear();
		variableRenames.push(new HashMap<>());
	}

	/**
	 * Enters a new scope for variable renames. A new variable map is created.
	 */
	public void enterScope() {
		// The new scope starts with a copy of the enclosing scope's renames. Renames added inside
		// it are then discarded on exit without touching the outer scope.
		Map<TypedVariable, TypedVariable> item = new HashMap<>(variableRenames.peek());
		variableRenames.push(item);
	}

	/** Exits a scope for variable renames. The top-most variable map is removed. */
	public void exitScope() {
		// Assumes balanced enter/exit calls. Popping the last scope leaves peek failing until
		// reset is called.
		variableRenames.pop();
	}

	/**
	 * Adds the variable rename to the currently visible scope if the old variable
	 * is not known yet. Otherwise returns whether the new variable is the one
	 * recorded for the old variable.
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		// The first pairing seen for an old variable wins. A later conflicting pairing in the same
		// or an inner scope is rejected.
		if (variableRenames.peek().containsKey(oldVariable)) {
			// only exact matches on variables are accepted, not type-compatible
			return variableRenames.peek().get(oldVariable) == newVariable;
		}
		variableRenames.peek().put(oldVariable, newVariable);
		return true;
	}

	/** Returns whether the rename detector knows an old method with the given name. */
	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamesMap.containsCollection(oldMethodName);
	}

	/** Returns whether the given method was renamed during the diff. */
	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		return methodRenamesMap.contains(oldMethodName, newMethodName);
	}

	/**
	 * Returns whether the rename detector knows an old class with the given name.
	 */
	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamesMap.containsCollection(oldClassName);
	}

	/** Returns whether the given class was renamed during the diff. */
	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		return classRenamesMap.contains(oldClassName, newClassName);
	}

}
