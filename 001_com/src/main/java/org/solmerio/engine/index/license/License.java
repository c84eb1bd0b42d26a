package org.solmerio.engine.index.license;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A licence of the server: the signed statement of what the server may be used for. The licensed
 * items are named by the names of languages, repository connectors, issue trackers and features.
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The signature of the licence, identifying it. */
	private final String signatureString;

	/** The names of the licensed items. */
	private final Set<String> licensedItems;

	/** Constructor. */
	public License(String signatureString, Set<String> licensedItems) {
		this.signatureString = signatureString;
		// Copied, so later changes to the given set do not change the licence.
		this.licensedItems = new HashSet<>(licensedItems);
	}

	/** @see #signatureString */
	public String getSignatureString() {
		return signatureString;
	}

	/** Returns whether the item of the given name is licensed. */
	public boolean isLicensed(String item) {
		// Item names must match exactly, with no case folding.
		return licensedItems.contains(item);
	}

	/** @see #licensedItems */
	public Set<String> getLicensedItems() {
		// Read-only view. Changes to it throw instead of altering the licence.
		return Collections.unmodifiableSet(licensedItems);
	}
}
