package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.ITokenElementContext;

/**
 * The context of a check execution: the element under analysis (see {@link ITokenElementContext})
 * and the creation of findings.
 */
public interface ICheckContext extends ITokenElementContext {

	/** Creates a finding for the whole element. */
	void createFindingForElement(String message);

	/** Creates a finding for the region between the offsets (inclusive) in the given text view. */
	void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption textView);

	/** Creates a finding for the region spanning the lines in the given text view. */
	void createFindingForLines(String message, int startLine, int endLine, ECodeViewOption.ETextViewOption textView);
}
