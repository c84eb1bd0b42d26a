package eu.cqse.check.framework.shallowparser.util;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods on shallow entities.
 */
public class ShallowParsingUtils {

	/** Returns whether the entity is a lambda (or anonymous function). */
	public static boolean isLambdaMethod(ShallowEntity entity) {
		// Only these two subtype spellings count as lambdas; any other METHOD subtype does not.
		return entity.getType() == EShallowEntityType.METHOD
				&& ("lambda".equals(entity.getSubtype()) || "lambda expression".equals(entity.getSubtype()));
	}

	/** Returns whether the entity is a C++ constructor (declared or defined). */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity method) {
		// The null check guards startsWith; the prefix match lets every subtype beginning with
		// "constructor" count, whether declared or defined.
		return language == ELanguage.CPP && method.getType() == EShallowEntityType.METHOD
				&& method.getSubtype() != null && method.getSubtype().startsWith("constructor");
	}
}
