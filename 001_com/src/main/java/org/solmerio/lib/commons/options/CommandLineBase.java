package org.solmerio.lib.commons.options;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base class of command line tools whose options are handled by methods annotated with {@link Option}.
 * Options are given as "-x value", "--name value" or "--name=value"; flags take no value. Unknown options,
 * arguments that are no options, missing or malformed values print the usage and exit the process.
 */
public abstract class CommandLineBase {

	/** Applies the options of the command line by calling their annotated methods, in order. */
	public void initFromCommandLine(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String argument = args[i];
			// There are no positional arguments, and a lone "-" counts as one.
			if (!argument.startsWith("-") || argument.equals("-")) {
				printUsageAndExit("Unexpected argument: " + argument);
				// Reached only if printUsageAndExit() is overridden not to exit; parsing then
				// stops at the first error.
				return;
			}
			String value = null;
			Method method;
			if (argument.startsWith("--")) {
				String name = argument.substring(2);
				// Split at the first '=', so "--opt=a=b" gives the value "a=b".
				int equalsIndex = name.indexOf('=');
				if (equalsIndex >= 0) {
					value = name.substring(equalsIndex + 1);
					name = name.substring(0, equalsIndex);
				}
				method = findOptionMethod(name, null);
			} else if (argument.length() == 2) {
				method = findOptionMethod(null, argument.charAt(1));
			} else {
				method = null;
			}
			if (method == null) {
				printUsageAndExit("Unknown option: " + argument);
				return;
			}
			// The next argument is taken as value even if it starts with "-", so "--n -5" works.
			if (method.getParameterCount() == 1 && value == null) {
				if (i + 1 >= args.length) {
					printUsageAndExit("Missing value for option " + argument);
					return;
				}
				i++;
				value = args[i];
			} else if (method.getParameterCount() == 0 && value != null) {
				printUsageAndExit("Option " + argument + " takes no value.");
				return;
			}
			invoke(method, argument, value);
		}
	}

	/** Returns the option method with the given long or short name, or null. */
	private Method findOptionMethod(String longName, Character shortName) {
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			if ((longName != null && option.longName().equals(longName))
					|| (shortName != null && option.shortName() == shortName)) {
				return method;
			}
		}
		return null;
	}

	/** Returns the methods annotated as options, sorted by long name. */
	private List<Method> getOptionMethods() {
		List<Method> result = new ArrayList<>();
		// Superclasses are included so options declared in base tools apply; methods with more
		// than one parameter are never options.
		for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(Option.class) && method.getParameterCount() <= 1) {
					result.add(method);
				}
			}
		}
		// getDeclaredMethods has no defined order; sorting keeps matching and usage output stable.
		result.sort(Comparator.comparing(method -> method.getAnnotation(Option.class).longName()));
		return result;
	}

	/** Calls the option method with the value converted to its parameter type. */
	private void invoke(Method method, String argument, String value) {
		try {
			// Lets option methods be private.
			method.setAccessible(true);
			if (method.getParameterCount() == 0) {
				method.invoke(this);
			} else {
				method.invoke(this, convert(value, method.getParameterTypes()[0]));
			}
		} catch (NumberFormatException e) {
			printUsageAndExit("Invalid value for option " + argument + ": " + value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Option method " + method + " cannot be called.", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unchecked exceptions of the option method are passed on unwrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Option " + argument + " failed.", cause);
		}
	}

	/** Converts the value to the parameter type. */
	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		}
		// An unsupported type is a mistake in the tool, not in the user's input, so no usage is
		// printed.
		throw new IllegalStateException("Unsupported option parameter type " + type.getName());
	}

	/** Prints the usage to standard error and exits the process with status 1. */
	protected void printUsageAndExit() {
		printUsage(System.err);
		System.exit(1);
	}

	/** Prints the message and the usage to standard error and exits the process with status 1. */
	private void printUsageAndExit(String message) {
		System.err.println(message);
		printUsageAndExit();
	}

	/** Prints the options and their descriptions. */
	protected void printUsage(PrintStream stream) {
		stream.println("Usage: " + getClass().getSimpleName() + " [options]");
		stream.println("Options:");
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			String valueHint = method.getParameterCount() == 1 ? " <value>" : "";
			stream.println("  -" + option.shortName() + ", --" + option.longName() + valueHint);
			stream.println("      " + option.description());
		}
	}
}
