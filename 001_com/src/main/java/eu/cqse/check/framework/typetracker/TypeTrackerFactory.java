package eu.cqse.check.framework.typetracker;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates type trackers. A type tracker walks the entity tree in order; each entity sees the
 * variables declared before it in its enclosing scopes (types, methods and statements with
 * children open new scopes).
 */
public class TypeTrackerFactory {

	/** Returns whether type tracking is supported for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return TypeInfoExtractorFactory.supportsLanguage(language);
	}

	/** Creates a type tracker for the language. */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		return (entities, enclosingScope) -> {
			ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, entities);
			// Keys use object identity, so entities that compare equal still get their own
			// lookups.
			Map<ShallowEntity, ScopedTypeLookup> lookups = new IdentityHashMap<>();
			// Top-level entities share one fresh scope nested in the enclosing one, so the
			// enclosing scope is never modified.
			fillLookups(entities, new ScopedTypeLookup(enclosingScope), extractor, lookups);
			return entity -> {
				ScopedTypeLookup lookup = lookups.get(entity);
				if (lookup == null) {
					// Entities not in the tracked tree see only the enclosing scope.
					return new ScopedTypeLookup(enclosingScope);
				}
				return lookup;
			};
		};
	}

	/** Records the lookup of each entity in the list and its children. */
	private static void fillLookups(List<ShallowEntity> entities, ScopedTypeLookup scope,
			ITypeInfoExtractor extractor, Map<ShallowEntity, ScopedTypeLookup> lookups) {
		for (ShallowEntity entity : entities) {
			ScopedTypeLookup entityScope = scope;
			// Only entities with children open a scope, which holds their own variables (e.g.
			// parameters). A leaf's variables go into the surrounding scope and stay visible to
			// later siblings.
			if (entity.hasChildren()) {
				entityScope = new ScopedTypeLookup(scope);
			}
			for (TypedVariable variable : extractor.extract(entity)) {
				// a variable already visible in the enclosing scope (such as a parameter) stays the same object
				TypedVariable visible = scope.getTypeInfo(variable.getVariableName());
				// Equality compares name, type and modifiers, so only an identical declaration is
				// replaced by the visible object.
				if (variable.equals(visible)) {
					variable = visible;
				}
				entityScope.putTypeInfo(variable.getVariableName(), variable);
			}
			lookups.put(entity, entityScope);
			// Children are visited after the entity's variables are added, so they see them.
			fillLookups(entity.getChildren(), entityScope, extractor, lookups);
		}
	}
}
