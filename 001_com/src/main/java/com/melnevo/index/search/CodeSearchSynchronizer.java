package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the code search index.
 * <p>
 * This processor is given the deltas of the {@link RepositoryLogIndex}, the
 * content index and the {@link IssueIndex} and updates the
 * {@link CodeSearchIndex} accordingly.
 */
@ASolmeRioProcessor
public class CodeSearchSynchronizer extends ContentIndexInputProcessorBase {

	/** Maximum length of a token (excess length is removed). */
	private static final int MAX_TOKEN_SIZE = 10000;

	/** Pattern to match identifier tokens for search tokens. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[a-zA-Z_][-_a-zA-Z0-9]+");

	/** Pattern to find the name of a C/C++ preprocessor macro. */
	private static final Pattern PREPROCESSOR_MACRO_NAME_PATTERN = Pattern.compile("^\\s*#\\s*define\\s+([a-zA-Z0-9_]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The commit for which the given state of the index exists.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** The commit descriptor index to check whether we are on the main branch. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = "code-search-base", attribute = "rw-index")
	public CodeSearchIndex codeSearchIndex;

	/**
	 * Whether to index all tokens rather than only type and method names outside of
	 * comments and literals.
	 */
	@ASolmeRioFieldParameter(parameter = "index-all-tokens", attribute = "value")
	public boolean indexAllTokens;

	/** Index of {@link RepositoryLogEntry} objects. */
	private RepositoryLogIndex repositoryLogIndex;
	/** Key delta for {@link #repositoryLogIndex}. */
	private KeyDelta logDelta;
	/** Key delta for {@link IssueIndex}. */
	private KeyDelta issueDelta;
	/** The issue index. */
	private IssueIndex issueIndex;

	/** {@inheritDoc} */
	@ASolmeRioParameter(name = "repository-log", minOccurrences = 1, maxOccurrences = 1, description = "The repository log index and delta.")
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex repositoryLogIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.repositoryLogIndex = repositoryLogIndex;
		logDelta = delta;
	}

	/** {@inheritDoc} */
	@ASolmeRioParameter(name = "issues", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the issue information of this "
			+ "scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") IssueIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		issueDelta = delta;
		issueIndex = index;
	}

	/**
	 * List to hold all tokens, including duplicates. Uniqueness is ensured by the
	 * {@link CodeSearchIndex}.
	 */
	private final List<SearchToken> tokens = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Commits on precommit branches add nothing to the search index: no log, content or issue
		// tokens are collected and nothing is stored or removed.
		if (PreCommitUtils.isPrecommitBranch(commit.getBranchName())) {
			// ignore all commits on precommit branches
			return null;
		}

		// Log and issue tokens are gathered for every non-precommit branch, while file content and
		// paths are indexed only for the default branch, so code search reflects that branch
		// alone.
		processLogDelta();
		if (isDefaultBranch(commit)) {
			processContentDelta();
		}
		processIssueDelta();

		// All tokens collected by the three steps go to the index in one call; the call is skipped
		// when nothing was found.
		if (!tokens.isEmpty()) {
			codeSearchIndex.storeTokens(tokens);
		}

		return null;
	}

	/** @return true if the given commit is on the main branch of the project. */
	private boolean isDefaultBranch(CommitDescriptor commit) throws StorageException {
		return commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName());
	}

	/** Process the log delta. */
	private void processLogDelta() throws SolmeRioException {
		// An empty log delta means no new commits, so the log index is not queried.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		if (commits.isEmpty()) {
			return;
		}

		// Only entries from code repositories are kept; entries from other repository identifiers
		// contribute no commit tokens.
		List<RepositoryLogEntry> entries = CollectionUtils.filter(
				repositoryLogIndex.getEntries(commits),
				log -> ExternalUploadUtils.isCodeRepository(log.getRepositoryIdentifier()));
		if (entries.isEmpty()) {
			return;
		}

		for (RepositoryLogEntry logEntry : entries) {
			CommitDescriptor commit = logEntry.getCommit();
			// Commits with a missing or empty message produce no tokens and are skipped here.
			if (StringUtils.isEmpty(logEntry.getMessage())) {
				continue;
			}

			// The commit's JSON form serves as the source name, and offsets count from the start
			// of the message.
			tokenize(ESearchTokenSourceType.COMMIT, commit.toJson(), SearchToken.SIGNIFICANCE_NORMAL,
					logEntry.getMessage(), 0);
		}
	}

	/** Process the issue delta. */
	private void processIssueDelta() throws StorageException {
		// Hidden issues are dropped before lookup, so their keys are never read or tokenized.
		List<String> changedKeys = issueIndex.removeHidden(issueDelta.getAddedOrChangedKeysAsStrings());
		if (changedKeys.isEmpty()) {
			return;
		}

		List<MelnevoIssue> changedIssues = issueIndex.getValues(new ArrayList<>(changedKeys));
		for (MelnevoIssue issue : changedIssues) {
			// The issue ID is stored whole as one high-significance token, even where the
			// tokenization pattern would split it or reject it.
			tokens.add(new SearchToken(issue.getId(), ESearchTokenSourceType.ISSUE, issue.getId(), 0,
					SearchToken.SIGNIFICANCE_HIGH));
			// Subject words rank above description words: normal versus low significance.
			tokenize(ESearchTokenSourceType.ISSUE, issue.getId(), SearchToken.SIGNIFICANCE_NORMAL,
					issue.getSubject(), 0);
			tokenize(ESearchTokenSourceType.ISSUE, issue.getId(), SearchToken.SIGNIFICANCE_LOW,
					issue.getDescription(), 0);
		}
	}

	/** Process the token delta. */
	private void processContentDelta() throws StorageException {
		// remove deleted files
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Deleted files lose both their content tokens and their path tokens, because both are
			// keyed by the uniform path.
			codeSearchIndex.removeSources(ESearchTokenSourceType.CODE, contentDelta.getDeletedKeysAsStrings());
			codeSearchIndex.removeSources(ESearchTokenSourceType.PATH, contentDelta.getDeletedKeysAsStrings());
		}

		if (contentDelta.getAddedOrChangedKeys().isEmpty()) {
			return;
		}

		List<TokenElementInfo> changedElements = contentIndex
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		for (TokenElementInfo elementInfo : changedElements) {
			String uniformPath = elementInfo.getUniformPath();

			// Only the file name, not the full path, is tokenized for the path source; offsets are
			// relative to that name.
			tokenize(ESearchTokenSourceType.PATH, uniformPath, SearchToken.SIGNIFICANCE_HIGH,
					UniformPathUtils.getElementName(uniformPath), 0);

			if (indexAllTokens) {
				extractSearchTokensFromAllCode(elementInfo);
			} else {
				// Macro names are extracted only for C++; other languages skip the preprocessor
				// scan.
				if (elementInfo.getLanguage() == ELanguage.CPP) {
					extractSearchTokensFromPreprocessorMacros(elementInfo);
				}

				extractSearchTokensFromCommentsAndLiterals(elementInfo);

				// Type and method names need shallow entities, and without them only comments,
				// literals and macros are indexed.
				if (elementInfo.getShallowEntitiesWithoutPreprocessorTokens() != null) {
					extractSearchTokensFromTypeAndMethodNames(elementInfo);
				}
			}
		}
	}

	/** Index all tokens. */
	private void extractSearchTokensFromAllCode(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), SearchToken.SIGNIFICANCE_NORMAL,
					token.getText(), token.getOffset());
		}
	}

	/** Extracts search tokens from preprocessor macro definitions. */
	private void extractSearchTokensFromPreprocessorMacros(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
				Matcher matcher = PREPROCESSOR_MACRO_NAME_PATTERN.matcher(token.getText());
				// Group 1 is the macro name. Its offset is the directive token's offset plus the
				// group's start within the directive text.
				if (matcher.find() && !isFilteredText(matcher.group(1))) {
					tokens.add(new SearchToken(limitTokenLength(matcher.group(1)),
							ESearchTokenSourceType.CODE, elementInfo.getUniformPath(),
							token.getOffset() + matcher.start(1), SearchToken.SIGNIFICANCE_HIGH));
				}
			}
		}
	}

	/**
	 * Extracts search tokens from all comments and strings.
	 */
	private void extractSearchTokensFromCommentsAndLiterals(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType() == ETokenType.STRING_LITERAL
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), SearchToken.SIGNIFICANCE_NORMAL,
						token.getText(), token.getOffset());
			}
		}
	}

	/**
	 * Extracts search tokens from all type and method definitions. Only the entity
	 * names are used, so no comments and literals are included.
	 */
	private void extractSearchTokensFromTypeAndMethodNames(TokenElementInfo elementInfo) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(
				elementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
				EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD))) {
			// Only the last identifier of a qualified name is indexed; for "Outer.Inner" that is
			// "Inner".
			String entityName = extractLastToken(entity.getName());

			if (entityName == null || entity.isEmpty() || !entity.hasValidStartToken()) {
				continue;
			}

			// see if we can find the start location of the name within the tokens
			int offset = entity.getStartOffset();
			// This falls back to the entity start when no own start token is a prefix of the name.
			for (IToken token : entity.ownStartTokens()) {
				if (entityName.startsWith(token.getText())) {
					offset = token.getOffset();
					break;
				}
			}

			tokens.add(new SearchToken(entityName, ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), offset,
					SearchToken.SIGNIFICANCE_HIGH));
		}
	}

	/** Returns the last token in the given string. */
	private static String extractLastToken(String name) {
		// A null name yields null, which the caller treats as "skip this entity".
		if (name == null) {
			return null;
		}

		String previous = null;

		Matcher matcher = TOKENIZATION_PATTERN.matcher(name);
		// This keeps the last match of the pattern. It returns null when nothing matches, for
		// example when the name has only single characters.
		while (matcher.find()) {
			previous = matcher.group();
		}

		return previous;
	}

	/** Tokenize given text. */
	private void tokenize(ESearchTokenSourceType sourceType, String sourceName, byte significance, String text,
			int baseOffset) {
		// A null or empty text yields no tokens.
		if (StringUtils.isEmpty(text)) {
			return;
		}

		Matcher matcher = TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			String tokenText = matcher.group();
			if (isFilteredText(tokenText)) {
				continue;
			}

			// Offsets are the match start plus the base offset, so for code they are absolute
			// character positions in the file.
			tokens.add(new SearchToken(limitTokenLength(tokenText), sourceType, sourceName,
					baseOffset + matcher.start(), significance));
		}
	}

	/**
	 * Method to reduce the length of a too long token text.
	 */
	private static String limitTokenLength(String tokenText) {
		// A length of 10000 or more is cut to 9999 characters, so stored tokens are always shorter
		// than MAX_TOKEN_SIZE.
		if (tokenText.length() >= MAX_TOKEN_SIZE) {
			return tokenText.substring(0, MAX_TOKEN_SIZE - 1);
		}
		return tokenText;
	}

	/**
	 * Returns whether the given token text is omitted, i.e. is too short or a stop
	 * word.
	 */
	private static boolean isFilteredText(String tokenText) {
		// The pattern already requires two or more characters, so the length check matters only
		// for callers that pass other text, such as the macro names.
		return tokenText.length() <= 1 || EStopWords.isAnyStopWord(tokenText);
	}
}
