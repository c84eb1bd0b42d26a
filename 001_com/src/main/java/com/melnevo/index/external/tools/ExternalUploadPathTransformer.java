package com.melnevo.index.external.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Replace the string representation of the ExternalAnalysisResultStoreIndex paths using input and output patterns.
 */
public class ExternalUploadPathTransformer extends StoreModifierBase {

	/**
	 * List of all input patterns, 1-to-1 matching the output format list.
	 */
	private final List<Pattern> inputPatterns = new ArrayList<>();

	/**
	 * List of all group names, 1-to-1 matching the input patterns list.
	 */
	private final List<List<String>> groupNames = new ArrayList<>();

	/**
	 * List of all output formats, 1-to-1 matching the input patterns list.
	 */
	private final List<String> outputFormats = new ArrayList<>();

	/**
	 * Reused mapping of group name to the corresponding match of the input file path.
	 */
	private final Map<String, String> replacements = new HashMap<>();

	/**
	 * Adds the given input regex to the processor.
	 */
	@Option(shortName = 'i', longName = "inputPatterns", description = "Input regex which must be matched. Named groups "
			+ "replace the placeholders <matcher-group-name> in the output path.")
	public void setInputRegex(String inputRegex) {
		inputPatterns.add(Pattern.compile(inputRegex));
		groupNames.add(getNamedGroupCandidates(inputRegex));
	}

	/**
	 * Adds the given output format to the processor.
	 */
	@Option(shortName = 'o', longName = "outputFormat", description = "The output format. Use place holders "
			+ "<matcher-group-name> to replace the matches from the regex in the format.")
	public void setOutputFormat(String outputFormat) {
		outputFormats.add(outputFormat);
	}

	@Override
	protected File checkPreconditions() {
		// Patterns and formats are paired by index, so their counts must be equal.
		exitIfFalse(inputPatterns.size() == outputFormats.size(),
				"Number of input regexes and output formats must match.");
		exitIfTrue(inputPatterns.isEmpty(), "Must supply at least one input regex.");

		return super.checkPreconditions();
	}

	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Commits from all branches are copied in one global timestamp order, so a parent is
		// written before its children even across branches.
		List<ParentedCommitDescriptor> commits = commitsByBranch.values().stream().flatMap(Collection::stream)
				.sorted(Comparator.comparing(CommitDescriptor::getTimestamp)).collect(Collectors.toList());

		int count = 0;
		for (ParentedCommitDescriptor commitDescriptor : commits) {
			// The carriage return rewrites the progress line on terminals that support it.
			System.out.println("\rCommit " + (++count) + "/" + commits.size());
			ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore, outputStore,
					new IncludeExcludeAntPatternSupport(), new HashSet<>(), this::transformPath);
		}
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		DriverUtils.initLogger();
		ExternalUploadPathTransformer pathTransformer = new ExternalUploadPathTransformer();
		pathTransformer.initFromCommandLine(args);
		pathTransformer.run();
	}

	/**
	 * Transforms the path using the first matching input regex.
	 */
	private String transformPath(String path) {
		int i = 0;
		while (i < inputPatterns.size()) {
			Matcher matcher = inputPatterns.get(i).matcher(path);
			// Patterns are tried in the order they were given, and the first match wins. find()
			// allows a match anywhere in the path, not only a match of the whole path.
			if (!matcher.find()) {
				i += 1;
				continue;
			}

			// The replacement map is a shared field and is cleared before each use. For that
			// reason this method is not reentrant.
			replacements.clear();
			for (String groupName : groupNames.get(i)) {
				String groupValue = matcher.group(groupName);
				// A named group that did not take part in the match yields null. Its placeholder
				// is then left unchanged in the output.
				if (groupValue == null) {
					// TODO probably group name mismatch
					continue;
				}
				replacements.put("<" + groupName + ">", groupValue);
			}
			// For example, with input "src/(?<rest>.*)" and format "lib/<rest>", the path
			// "src/a/B.java" becomes "lib/a/B.java".
			return StringUtils.replaceFromMap(outputFormats.get(i), replacements);
		}
		// Every path must match some pattern, otherwise the whole run aborts.
		throw new AssertionError("No input regex matches for path: " + path);
	}

	/**
	 * Returns the names of all captured named groups.
	 */
	private static List<String> getNamedGroupCandidates(String regex) {
		// A TreeSet removes duplicate group names.
		Set<String> namedGroups = new TreeSet<>();

		// Group names are found textually, so only names that start with a letter and contain only
		// letters and digits are detected.
		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);

		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		return new ArrayList<>(namedGroups);
	}
}
