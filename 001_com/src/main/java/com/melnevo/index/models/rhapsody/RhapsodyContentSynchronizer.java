package com.melnevo.index.models.rhapsody;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Syncs the content of Rhapsody model elements from a Binary Element index to
 * the Basic Token Element index.
 */
@ASolmeRioProcessor(description = "Synchronizes the content of Rhapsody model files"
		+ " from the binary index to the basic content index.")
public class RhapsodyContentSynchronizer extends SolmeRioProcessorBase {

	/** Extensions of Rhapsody related files. */
	private static final Set<String> RHAPSODY_EXTENSIONS = CollectionUtils
			.asHashSet("rpy", "rpw", "omd", "sbs", "clb", "msc", "pld", "ucd",
					"cmp", "dat", "cls");

	/** Delta of binary elements. */
	private KeyDelta binaryElementDelta;

	/** Binary input index. */
	private BinaryElementIndex binaryElementIndex;

	/** Output Index. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** Sets the binary input index and its delta. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The processor's input index.")
	public void setInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index") BinaryElementIndex input,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		binaryElementIndex = input;
		binaryElementDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		delete();
		addAndUpdate();
		return null;
	}

	/**
	 * Deletes all removed elements from the index.
	 */
	private void delete() throws StorageException {
		// Only Rhapsody-related keys are removed, so token entries from other producers for
		// non-Rhapsody paths are left untouched.
		List<String> deleteKeys = CollectionUtils.filter(
				binaryElementDelta.getDeletedKeysAsStrings(),
				key -> isRhapsodyFile(key));
		if (!deleteKeys.isEmpty()) {
			basicTokenElementIndex.removeValues(deleteKeys);
		}
	}

	/**
	 * Adds / updates the added and changed elements in the index.
	 */
	private void addAndUpdate() throws StorageException {
		List<String> keys = binaryElementDelta.getAddedOrChangedKeysAsStrings();
		if (keys.isEmpty()) {
			return;
		}

		// getValues returns data in the same order as keys; the loop relies on index i matching in
		// both lists.
		List<byte[]> elementData = binaryElementIndex.getValues(keys);
		PairList<String, BasicTokenElementInfo> values = new PairList<>();

		for (int i = 0; i < keys.size(); ++i) {
			String key = keys.get(i);
			if (isRhapsodyFile(key)) {
				values.add(key, createRhapsodyElement(key, elementData.get(i)));
			}
		}
		if (values.isEmpty()) {
			return;
		}

		basicTokenElementIndex.setValues(values);
	}

	/**
	 * Creates a {@link BasicTokenElementInfo} for a Rhapsody element.
	 */
	private BasicTokenElementInfo createRhapsodyElement(String uniformPath,
			byte[] data) {
		StringBuilder content = new StringBuilder(
				"// Content extracted by Melnevo\n");
		List<Deletion> deletions = new ArrayList<>();
		// The banner is marked as a deletion so it is kept out of analysis while remaining in the
		// displayed content.
		deletions.add(new Deletion(0, content.length(), true));
		// C++ is used unless the model specifies another language
		ELanguage language = ELanguage.CPP;

		try {
			RhapsodyCodeExtractor extractor = RhapsodyCodeExtractor
					.parse(StringUtils.bytesToString(data));
			language = extractor.getLanguage();
			PairList<String, String> snippets = extractor.getCodeSnippets();
			for (int i = 0; i < snippets.size(); ++i) {
				insertSnippet(snippets.getFirst(i), snippets.getSecond(i),
						content, deletions);
			}
		} catch (RhapsodyParsingException e) {
			getLogger()
					.warn("Could not parse Rhapsody model " + uniformPath, e);
		}

		return new BasicTokenElementInfo(uniformPath, language,
				content.toString(), deletions, Collections.emptyList());
	}

	/**
	 * Adds a single snippet for given element name and code to the given
	 * content.
	 */
	private static void insertSnippet(String name, String code,
			StringBuilder content, List<Deletion> deletions) {
		String preamble = "\n// Model element: " + name + "\n";
		int offset = content.length();
		// The deletion is recorded before appending, so its offsets cover exactly the preamble's
		// range in the final content.
		deletions.add(new Deletion(offset, offset + preamble.length(), true));
		content.append(preamble);

		// Normalize all line breaks to "\n".
		code = StringUtils.replaceLineBreaks(code, "\n");

		content.append(code);
		content.append("\n");
	}

	/**
	 * Returns <code>true</code> if the given uniform path is a Rhapsody related
	 * file.
	 */
	private static boolean isRhapsodyFile(String key) {
		String extension = UniformPathUtils.getExtension(key);
		if (extension == null) {
			return false;
		}
		return RHAPSODY_EXTENSIONS.contains(extension.toLowerCase());
	}

}
