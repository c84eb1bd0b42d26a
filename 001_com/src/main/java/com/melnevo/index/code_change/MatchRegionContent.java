package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the content of a {@link MatchRegion}, i.e. the statement hashes,
 * filtered token text and filtered token types.
 */
public class MatchRegionContent implements Serializable {

	/** Serialization Id */
	private static final long serialVersionUID = -5235258485811290202L;

	/** List of all tokens, for content hash calculation */
	private final transient List<String> tokenTexts = new ArrayList<>();

	/** List of all token types, for content hash calculation */
	private final transient List<ETokenType> tokenTypes = new ArrayList<>();

	/**
	 * List of all token texts, without delimiter tokens and without statements of
	 * at most two tokens
	 */
	private final List<String> filteredTokenTexts = new ArrayList<>();

	/**
	 * List of all token types, without delimiter tokens and without statements of
	 * at most two tokens
	 */
	private final List<ETokenType> filteredTokenTypes = new ArrayList<>();

	/**
	 * Map of all statement hashes and their number of occurrences within the method
	 */
	private final CounterSet<MD5Digest> statementHashes = new CounterSet<>();

	/** The language of the content */
	protected final ELanguage language;

	/** Protected constructor for subclasses. */
	protected MatchRegionContent(ELanguage language) {
		this.language = language;
	}

	/** Constructor. */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		this(language);
		appendTokens(tokens);
	}

	/** Ingests a group of tokens (typically, a single statement) */
	protected void appendTokens(List<IToken> tokens) {
		// One digest per call, so each call yields one statement hash, counted in statementHashes.
		MessageDigest md5 = Digester.getMD5();
		for (IToken token : tokens) {
			this.tokenTexts.add(token.getText());
			this.tokenTypes.add(token.getType());

			// Delimiters enter the full token lists but not the filtered lists or the statement
			// hash.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.DELIMITER) {
				continue;
			}

			// For a group of at most two tokens nothing is hashed, so all such groups share one
			// digest of empty input and are counted together.
			if (tokens.size() <= 2) {
				// skip statements of at most two tokens
				continue;
			}

			this.filteredTokenTexts.add(token.getText());
			this.filteredTokenTypes.add(token.getType());
			// Only the token type feeds the statement hash, so statements differing only in
			// identifiers or literals hash alike.
			md5.update(StringUtils.stringToBytes(token.getType().name()));
		}

		this.statementHashes.inc(new MD5Digest(md5));
	}

	/** Returns the statement hashes and their number of occurrences */
	public CounterSet<MD5Digest> getStatementHashes() {
		return statementHashes;
	}

	/**
	 * Used to calculate the content hash of a region from the texts and types of
	 * all its tokens.
	 */
	public String calculateContentHash() {
		// Unlike statement hashes, this hash covers text and type of every token including
		// delimiters and short statements. The token lists are transient, so this works only
		// before serialization.
		MessageDigest md5 = Digester.getMD5();
		for (int i = 0; i < this.tokenTexts.size(); i++) {
			md5.update(StringUtils.stringToBytes(this.tokenTexts.get(i)));
			md5.update(StringUtils.stringToBytes(this.tokenTypes.get(i).name()));
		}

		return Digester.createMD5Digest(md5.digest());
	}

	public List<String> getFilteredTokenTexts() {
		return this.filteredTokenTexts;
	}

	public List<ETokenType> getFilteredTokenTypes() {
		return this.filteredTokenTypes;
	}

	public ELanguage getLanguage() {
		return this.language;
	}

	public boolean isTrivial() {
		return false;
	}
}
