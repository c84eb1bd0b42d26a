package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Base class of all custom checks. A check is annotated with {@link Check}, gets its context
 * before execution and creates findings in it.
 */
public abstract class CheckImplementationBase {

	/** The context of the check. */
	protected ICheckContext context;

	/** Sets the context. */
	public void setContext(ICheckContext context) {
		// CheckInstance.initializeAndSetContext sets this only after initialize(), so initialize()
		// cannot use the context.
		this.context = context;
	}

	/**
	 * Initializes the check after its options were set. Checks that derive state from their options
	 * override this.
	 */
	public void initialize() throws CheckException {
		// checks without derived state need no initialization
	}

	/** Executes the check on the element of the context. */
	public abstract void execute() throws CheckException;

	/**
	 * Creates a finding spanning from the start token to the end token (inclusive). The token offsets
	 * refer to the complete (unfiltered) text.
	 */
	protected void createFinding(String message, IToken startToken, IToken endToken) {
		// The end offset of the end token makes the finding include that token. Token offsets
		// refer to the complete text, so the unfiltered text view is used.
		context.createFindingForOffsets(message, startToken.getOffset(), endToken.getEndOffset(),
				ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
	}
}
