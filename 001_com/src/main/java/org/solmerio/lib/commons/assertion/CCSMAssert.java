package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Assertions that are checked at runtime regardless of the JVM's assertion flag. A violated assertion
 * throws an {@link AssertionError}.
 */
public final class CCSMAssert {

	private CCSMAssert() {
		// static helpers only
	}

	/** Throws an {@link AssertionError} if the condition is false. */
	public static void isTrue(boolean condition) {
		// Unlike the assert keyword, this check runs even when the JVM is started without -ea.
		isTrue(condition, "Assertion violated.");
	}

	/** Throws an {@link AssertionError} with the given message if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Throws an {@link AssertionError} with the supplied message if the condition is false. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		// The supplier is only called on failure, so building the message costs nothing when the
		// condition holds.
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Throws an {@link AssertionError} if the condition is true. */
	public static void isFalse(boolean condition) {
		isTrue(!condition);
	}

	/** Throws an {@link AssertionError} with the given message if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Throws an {@link AssertionError} if the object is null. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Object must not be null.");
	}

	/** Throws an {@link AssertionError} with the given message if the object is null. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Throws an {@link AssertionError} with the supplied message if the object is null. */
	public static void isNotNull(Object object, Supplier<String> messageSupplier) {
		isTrue(object != null, messageSupplier);
	}

	/** Throws an {@link AssertionError} if the string is null or empty. */
	public static void isNotEmpty(String string) {
		isNotEmpty(string, "String must not be empty.");
	}

	/** Throws an {@link AssertionError} with the given message if the string is null or empty. */
	public static void isNotEmpty(String string, String message) {
		// Null is tested first, so a null string fails with an AssertionError, not a
		// NullPointerException.
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} with the given message if the collection is null or empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} if the object is not an instance of the given type. */
	public static void isInstanceOf(Object object, Class<?> type) {
		// The message is built on every call, even when the check passes. The type must not be
		// null because its name is read here.
		isInstanceOf(object, type, "Expected an instance of " + type.getName() + " but got "
				+ (object == null ? "null" : object.getClass().getName()) + ".");
	}

	/** Throws an {@link AssertionError} with the given message if the object is not an instance of the type. */
	public static void isInstanceOf(Object object, Class<?> type, String message) {
		// isInstance is false for null, so a null object fails this check.
		isTrue(type.isInstance(object), message);
	}

	/**
	 * Casts the object to the given type, throwing an {@link AssertionError} if it is not an instance of
	 * that type. A null object is returned as null.
	 */
	public static <T> T checkedCast(Object object, Class<T> type) {
		// Null returns before the instance check, so unlike isInstanceOf a null object never fails
		// here.
		if (object == null) {
			return null;
		}
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/** Always throws an {@link AssertionError} with the given message. */
	public static void fail(String message) {
		// The method is declared void, so a caller that must return a value still needs its own
		// return or throw after this call.
		throw new AssertionError(message);
	}
}
