/*
 * Finds commits that rollback events keep targeting in an exported event log. Each line of the log
 * is matched against three rollback message formats, and every commit it names is mapped to that
 * line in a ListMap. Commits named by fewer than two lines are then dropped. The rest are sorted,
 * and at most five of the oldest are printed, each with its log lines.
 */
package com.melnevo.index.external.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Tool to analyze rollback events in infinite loops.
 */
public class RollbackLoopAnalyzer {

	/**
	 * Exported File from Melnevo.
	 */
	private static Path EVENT_LOG_EXPORT_FILE_PATH = Paths.get("<insert path here>");

	/**
	 * Maximum output commits.
	 */
	private static final int MAX_COMMITS_TO_PRINT = 5;

	/**
	 * Main method.
	 */
	public static void main(String[] args) throws IOException {
		// Parsing is never attempted without the export file; the process exits with status -1
		// instead.
		if (Files.notExists(EVENT_LOG_EXPORT_FILE_PATH)) {
			System.err.println("You need to provide a log file to analyze!");
			System.exit(-1);
		}

		ListMap<CommitDescriptor, String> commitsToLines = computeCommitsToLinesMap();
		retainRepeatedCommits(commitsToLines);

		ArrayList<CommitDescriptor> sortedCommits = CollectionUtils.sort(commitsToLines.getKeys());
		System.out.println("Oldest loop commits: ");
		// Math.min keeps the sublist in range when fewer than five commits repeat; with three
		// commits it becomes subList(0, 3).
		for (CommitDescriptor commitDescriptor : sortedCommits.subList(0, Math.min(MAX_COMMITS_TO_PRINT, sortedCommits
				.size()))) {
			System.out.println(commitDescriptor);
			for (String line : commitsToLines.getCollection(commitDescriptor)) {
				System.out.println("\t- " + line);
			}
		}
	}

	/**
	 * Remove all commits with only a single event.
	 */
	private static void retainRepeatedCommits(ListMap<CommitDescriptor, String> commitsToLines) {

		Iterator<Map.Entry<CommitDescriptor, List<String>>> iterator = commitsToLines.iterator();
		while (iterator.hasNext()) {
			Map.Entry<CommitDescriptor, List<String>> entry = iterator.next();
			// A commit named by a single line is not part of a loop, so its entry is removed
			// through the iterator while iterating.
			if (entry.getValue().size() < 2) {
				iterator.remove();
			}
		}
	}

	/**
	 * Parse the export file into a map from commit to event messages.
	 */
	private static ListMap<CommitDescriptor, String> computeCommitsToLinesMap() throws IOException {
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();
		List<String> lines = Files.readAllLines(EVENT_LOG_EXPORT_FILE_PATH);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String commitsPattern = "\\[(?<commits>.+?)\\]";
			Pattern pattern = Pattern.compile(" to " + commitsPattern);
			Matcher matcher = pattern.matcher(line);
			// First format: a bracketed commit list after " to "; the lazy group stops at the
			// first closing bracket.
			if (matcher.find()) {
				commitsToLines.addAll(extractCommits(line, matcher));
				continue;
			}

			pattern = Pattern.compile("Rollback requested to:$");
			matcher = pattern.matcher(line);
			// Second format: the header line ends the line and the bracketed list follows on the
			// next line. The bounds check guards a header on the last line. The header line, not
			// the list line, is recorded.
			if (matcher.find() && i + 1 < lines.size()) {
				pattern = Pattern.compile(commitsPattern);
				matcher = pattern.matcher(lines.get(i + 1));
				if (matcher.find()) {
					commitsToLines.addAll(extractCommits(line, matcher));
					continue;
				}
			}

			// Third format: a single commit after "to", ending at the next whitespace; a commit at
			// the very end of the line is not matched.
			pattern = Pattern.compile(" to\\s+(?<commit>[^\\s]+?)\\s");
			matcher = pattern.matcher(line);
			if (matcher.find()) {
				String commitString = matcher.group("commit");
				commitsToLines.add(parseCommit(commitString), line);
				continue;
			}
		}
		return commitsToLines;
	}

	/**
	 * Parses the string representation of a commit descriptor.
	 */
	private static CommitDescriptor parseCommit(String commitString) {
		// Expects branch@timestamp, e.g. "main@42" gives branch "main" and timestamp 42; a string
		// without "@" or with a non-numeric timestamp throws.
		String[] split = commitString.split("@");
		return new CommitDescriptor(split[0], Long.parseLong(split[1]));
	}

	/**
	 * Extracts the commits in the log entry.
	 */
	private static ListMap<CommitDescriptor, String> extractCommits(String line, Matcher matcher) {
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();
		String commitsString = matcher.group("commits");
		// Commas may carry surrounding spaces, so "a@1, b@2" yields two commits, both mapped to
		// the same line.
		String[] commits = commitsString.split("\\s*,\\s*");
		List<CommitDescriptor> commitDescriptors =
				CollectionUtils.map(commits, RollbackLoopAnalyzer::parseCommit);
		commitDescriptors.forEach(commit -> commitsToLines.add(commit, line));
		return commitsToLines;
	}
}
