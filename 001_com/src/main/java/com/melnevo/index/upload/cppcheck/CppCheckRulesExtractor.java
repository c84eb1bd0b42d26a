/*
 * Command-line tool that turns cppcheck's XML list of checks into a pretty-printed JSON list of
 * Rule objects. main checks the arguments, then extractRulesJSON takes the XML from the given file
 * or from running cppcheck with the errorlist option. It parses the XML into CppcheckResults,
 * sorts the errors by severity and then ID, and maps each to a Rule. A Rule's severity is the
 * enablement from the per-ID overrides or the severity defaults, and its category is the
 * severity's analysis group name. Any failure is printed to standard error and ends the process
 * with exit status 1.
 */
package com.melnevo.index.upload.cppcheck;

import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;
import com.melnevo.index.upload.cppcheck.data.ECppcheckSeverity;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Extracts a JSON representation of all cppcheck rules. */
public class CppCheckRulesExtractor {

	/**
	 * Command line to use to get the XML from cppcheck. Assumes CppCheck to be available on the PATH.
	 */
	private static final String[] CPPCHECK_COMMAND_WITH_ARGUMENTS = { "cppcheck", "--errorlist", "--xml-version=2" };

	/** Defines the default enablement for cppcheck rules based on their severity. */
	private static final Map<ECppcheckSeverity, EFindingEnablement> DEFAULT_ENABLEMENTS = new HashMap<>();

	/** Rule-specific enablements that take precedence over the severity-based defaults. */
	private static final Map<String, EFindingEnablement> ENABLEMENT_OVERRIDES = new HashMap<>();
	static {
		// Only errors default to red, warnings and style checks to yellow, and all other
		// severities are off by default.
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.ERROR, EFindingEnablement.RED);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.WARNING, EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.STYLE, EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.PERFORMANCE, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.PORTABILITY, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.INFORMATION, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.UNKNOWN, EFindingEnablement.OFF);
	}

	/**
	 * @param arguments an optional input XML file and an output file
	 */
	public static void main(String... arguments) {
		// One argument names only the output file and cppcheck is run, while two mean input XML
		// and output, e.g. "list.xml rules.json". exitWithError ends the process, so no later line
		// runs with a bad count.
		if (arguments.length > 2 || arguments.length <= 0) {
			exitWithError("Tool expects an optional input XML file and an output file as parameters.");
		}
		File inputFile = null;
		File outputFile;
		if (arguments.length == 2) {
			inputFile = new File(arguments[0]);
			outputFile = new File(arguments[1]);
		} else {
			outputFile = new File(arguments[0]);
		}
		// An existing output file is never overwritten; the tool stops instead.
		if (outputFile.exists()) {
			exitWithError("Output file already exists.");
		}

		try {
			extractRulesJSON(inputFile, outputFile);
		} catch (SolmeRioException e) {
			exitWithError(e.toString());
		}
	}

	private static void exitWithError(String message) {
		System.err.println(message);
		// Exits with status 1, so this method never returns to its caller.
		System.exit(1);
	}

	private static void extractRulesJSON(File inputFile, File outputFile) throws SolmeRioException {
		String errorListXML;
		if (inputFile != null) {
			try {
				errorListXML = FileSystemUtils.readFile(inputFile);
			} catch (IOException e) {
				throw new SolmeRioException("Error when reading file.", e);
			}
		} else {
			// No input file was given, so the XML comes from running cppcheck directly.
			errorListXML = readFromCppcheckCommand();
		}

		List<Rule> rules = extractRules(errorListXML);
		try {
			String prettyPrintedJson = JsonUtils.serializeToJSONPrettyPrinted(rules);
			FileSystemUtils.writeFile(outputFile, prettyPrintedJson);
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException("Error when writing JSON.", e);
		}
	}

	private static String readFromCppcheckCommand() throws SolmeRioException {
		try {
			// Runs cppcheck as found on the PATH, without a shell.
			Process consoleCommand = Runtime.getRuntime().exec(CPPCHECK_COMMAND_WITH_ARGUMENTS);
			// Standard output is read completely first, then standard error, and only then does
			// the wait start.
			String consoleOutput = FileSystemUtils.readStream(consoleCommand.getInputStream());
			String errorOutput = FileSystemUtils.readStream(consoleCommand.getErrorStream());

			// Waits at most five seconds; a process still alive after that is killed and reported
			// as an error.
			consoleCommand.waitFor(5, TimeUnit.SECONDS);
			if (consoleCommand.isAlive()) {
				consoleCommand.destroyForcibly();
				throw new SolmeRioException("Console command took too long. Destroying process forcibly.");
			}
			if (consoleCommand.exitValue() != 0) {
				// A non-zero exit status fails the run, with cppcheck's error output included in
				// the message.
				throw new SolmeRioException("Error when executing cppcheck on console.\nOutput:\n" + errorOutput);
			}

			return consoleOutput;
		} catch (IOException e) {
			throw new SolmeRioException("Error when executing cppcheck on console.", e);
		} catch (InterruptedException e) {
			throw new SolmeRioException("Couldn't terminate console command.", e);
		}
	}

	private static List<Rule> extractRules(String errorListXML) throws SolmeRioException {
		try {
			CppcheckResults results = XmlSerializationUtils.deserializeFromXML(errorListXML, CppcheckResults.class);
			// Sorts the parsed list in place with CppcheckError.compareTo, first by the order of
			// the severity constants, then by ID. For example, a WARNING with ID "x" comes before
			// a STYLE with ID "a".
			Collections.sort(results.getErrors()); // Sort by severity and ID
			return results.getErrors().stream().map(CppCheckRulesExtractor::createRule).collect(Collectors.toList());
		} catch (IOException e) {
			throw new SolmeRioException("Error when parsing XML.", e);
		}
	}

	private static Rule createRule(CppcheckError error) {
		Rule result = new Rule();

		// A per-ID override wins; the severity default is used only when no override exists for
		// this ID.
		EFindingEnablement enablement = ENABLEMENT_OVERRIDES.get(error.getId());
		if (enablement == null) {
			enablement = DEFAULT_ENABLEMENTS.get(error.getSeverity());
		}

		result.id = error.getId();
		result.message = error.getMessage();
		result.description = error.getVerboseMessage();
		// For example, a WARNING error with no override gets the YELLOW enablement as its severity
		// text.
		result.severity = enablement.toString();
		// The category is the severity's group name, e.g. "Warning", and null for UNKNOWN.
		result.category = error.getSeverity().getAnalysisGroupName();
		return result;
	}
}
