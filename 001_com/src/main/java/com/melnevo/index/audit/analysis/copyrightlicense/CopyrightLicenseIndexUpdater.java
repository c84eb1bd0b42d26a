package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.comments.CommentAnalysisBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This processor is responsible for updating the {@link CopyrightLicenseIndex}.
 */
@ASolmeRioProcessor(description = "Analyzes the licenses mentioned in copyright comments and updates the copyright license index.")
public class CopyrightLicenseIndexUpdater extends SolmeRioProcessorBase {

	/** The index storing the detected licenses. */
	@ASolmeRioFieldParameter(parameter = "license", attribute = "rw-index", description = "The index used for storing the detected licenses.")
	public CopyrightLicenseIndex index;

	/** Content delta. */
	private KeyDelta contentDelta;

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Sets the changes reported by the key based indexer. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// Both values are kept for process, which reads each changed key from this index.
		contentDelta = delta;
		contentIndex = index;
	}

	@Override
	public Object process() throws SolmeRioException {

		// Added or changed keys are handled before deleted keys.
		for (StorageKey key : contentDelta.getAddedOrChangedKeys()) {
			TokenElementInfo tokenElementInfo = contentIndex.getValue(key.toString());
			// Every added or changed key must still exist in the content index; a missing element
			// fails the assertion.
			CCSMAssert.isNotNull(tokenElementInfo, "Added or Changed Element does not exist in content index.");
			processAddedOrChangedFile(tokenElementInfo);
		}

		for (StorageKey key : contentDelta.getDeletedKeys()) {
			index.removeValue(key.toString());
		}

		// This processor does not deliver anything.
		return null;
	}

	/**
	 * Create the license info element for an added or changed file.
	 */
	private void processAddedOrChangedFile(TokenElementInfo tokenElementInfo) throws StorageException {
		LicenseInfoElement licenseInformation = getMostCriticalLicenseInformation(tokenElementInfo);
		// Removing the entry when nothing is found keeps no stale license for a file whose license
		// comments are gone.
		if (licenseInformation != null) {
			index.setValue(tokenElementInfo.getUniformPath(), licenseInformation);
		} else {
			index.removeValue(tokenElementInfo.getUniformPath());
		}
	}

	/**
	 * Returns the most critical license information.
	 */
	private static LicenseInfoElement getMostCriticalLicenseInformation(TokenElementInfo tokenElementInfo) {
		// Filtering and line numbers apply to the tokens returned by
		// unifyMultipleSingleLineComments, not to the raw token list.
		List<IToken> mergedTokens = CommentAnalysisBase.unifyMultipleSingleLineComments(tokenElementInfo.getTokens());
		List<LicenseInfoElement> licenseInfos = CollectionUtils.filterAndMap(mergedTokens,
				CopyrightLicenseIndexUpdater::isCopyrightComment,
				token -> createLicenseInfoElement(tokenElementInfo, token));

		if (licenseInfos.isEmpty()) {
			return null;
		}

		return Collections.min(licenseInfos);
	}

	/**
	 * Creates the license info element.
	 */
	private static LicenseInfoElement createLicenseInfoElement(TokenElementInfo element, IToken token) {
		String comment = token.getText();
		// The stored line number is the token's line number plus one.
		return new LicenseInfoElement(element.getUniformPath(), comment, ELicenseType.getLicenseType(comment),
				token.getLineNumber() + 1);
	}

	/**
	 * Returns <code>true</code> if a token is considered as a copyright
	 * comment.
	 *
	 * Currently, only the presence of 'copyright' and 'license' are used as
	 * indicator.
	 */
	private static boolean isCopyrightComment(IToken token) {
		// Only tokens whose class is COMMENT qualify; string literals that mention "license" are
		// ignored.
		if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			return false;
		}
		String commentInLowerCase = token.getText().toLowerCase();

		// A case-insensitive substring match; for example, "Licensed under" qualifies because it
		// contains "license".
		return commentInLowerCase.contains("copyright") || commentInLowerCase.contains("license");
	}
}
