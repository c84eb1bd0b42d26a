package org.solmerio.engine.text.identifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Lists of stop words, i.e. words too common to be worth indexing or searching for. */
public enum EStopWords {

	/** Common English words. */
	ENGLISH("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are", "as", "at",
			"be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could",
			"did", "do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has",
			"have", "having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if",
			"in", "into", "is", "it", "its", "itself", "me", "more", "most", "my", "myself", "no", "nor", "not",
			"of", "off", "on", "once", "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own",
			"same", "she", "should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them",
			"themselves", "then", "there", "these", "they", "this", "those", "through", "to", "too", "under",
			"until", "up", "very", "was", "we", "were", "what", "when", "where", "which", "while", "who", "whom",
			"why", "will", "with", "would", "you", "your", "yours", "yourself", "yourselves");

	/** The stop words in lower case. */
	private final Set<String> words;

	private EStopWords(String... words) {
		// Words are stored as given while lookups lower-case the query, so entries must be
		// lower-case to match. Duplicates collapse.
		this.words = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(words)));
	}

	/** Returns whether the word (ignoring case) is a stop word of this list. */
	public boolean isStopWord(String word) {
		// The ENGLISH locale maps "I" to "i" under any default locale. A null word throws
		// NullPointerException.
		return words.contains(word.toLowerCase(Locale.ENGLISH));
	}

	/** Returns whether the word (ignoring case) is a stop word of any list. */
	public static boolean isAnyStopWord(String word) {
		// Every constant is checked, so a new list is included here automatically.
		for (EStopWords stopWords : values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
