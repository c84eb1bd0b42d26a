package org.solmerio.engine.index.code_clones;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Splits files into the normalized units of clone detection and those into chunks. A unit is the code of one line:
 * its tokens without comments and whitespace, with identifiers and literals replaced by placeholders (so that clones
 * may differ in names and values). Lines without code form no unit.
 */
public class CloneUnitNormalizer {

	/** Placeholder of identifiers. */
	private static final String IDENTIFIER_PLACEHOLDER = "id";

	/** Placeholder of literals. */
	private static final String LITERAL_PLACEHOLDER = "lit";

	/** A normalized unit. */
	public static class Unit {

		/** The normalized text. */
		private final String normalizedText;

		/** Offset of the first token. */
		private final int startOffset;

		/** Offset of the end of the last token. */
		private final int endOffset;

		/** The zero-based line. */
		private final int line;

		private Unit(String normalizedText, int startOffset, int endOffset, int line) {
			this.normalizedText = normalizedText;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.line = line;
		}

		/** @see #normalizedText */
		public String getNormalizedText() {
			return normalizedText;
		}
	}

	private CloneUnitNormalizer() {
		// static utilities
	}

	/** Returns the normalized units of the file. */
	public static List<Unit> createUnits(TokenElementInfo element) {
		List<Unit> units = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		// -1 matches no zero-based line, so the first code token always opens a new unit.
		int line = -1;
		int startOffset = 0;
		int endOffset = 0;
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			// Skipped before the line check, so a line holding only comments or whitespace forms
			// no unit.
			if (tokenClass == ETokenClass.COMMENT || tokenClass == ETokenClass.WHITESPACE) {
				continue;
			}
			if (token.getLineNumber() != line) {
				// Empty only before the first code token; this keeps an empty unit out of the
				// list.
				if (text.length() > 0) {
					units.add(new Unit(text.toString(), startOffset, endOffset, line));
				}
				text.setLength(0);
				line = token.getLineNumber();
				startOffset = token.getOffset();
			}
			// The trailing space keeps tokens apart, e.g. "x = 5;" becomes "id = lit ; ".
			text.append(normalize(token, tokenClass)).append(' ');
			endOffset = token.getEndOffset();
		}
		// Flushes the unit of the last code line, which no later line change would add.
		if (text.length() > 0) {
			units.add(new Unit(text.toString(), startOffset, endOffset, line));
		}
		return units;
	}

	private static String normalize(IToken token, ETokenClass tokenClass) {
		switch (tokenClass) {
		case IDENTIFIER:
			return IDENTIFIER_PLACEHOLDER;
		case LITERAL:
			return LITERAL_PLACEHOLDER;
		default:
			return token.getText();
		}
	}

	/** Returns the chunks of the units: one per start unit that is followed by enough units. */
	public static List<CloneChunk> createChunks(List<Unit> units, int chunkLength) {
		List<CloneChunk> chunks = new ArrayList<>();
		// n units give n - chunkLength + 1 chunks, e.g. 10 units of chunk length 5 give chunks at
		// 0..5; fewer units than chunkLength give none.
		for (int i = 0; i + chunkLength <= units.size(); i++) {
			Unit first = units.get(i);
			Unit last = units.get(i + chunkLength - 1);
			StringBuilder text = new StringBuilder();
			for (int j = i; j < i + chunkLength; j++) {
				// The newline keeps unit boundaries in the hash, so differently split lines hash
				// differently.
				text.append(units.get(j).normalizedText).append('\n');
			}
			// Chunk i starts at unit i, so its index doubles as the first unit index; lines become
			// one-based here.
			chunks.add(new CloneChunk(hash(text.toString()), i, first.startOffset, last.endOffset, first.line + 1,
					last.line + 1));
		}
		return chunks;
	}

	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// %x treats a byte as unsigned, so each byte gives two hex digits: 32 characters
				// in all.
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException("MD5 is required to be available", e);
		}
	}
}
