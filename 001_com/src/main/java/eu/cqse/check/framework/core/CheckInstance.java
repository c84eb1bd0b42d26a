package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;

/**
 * An instantiated check with its {@link CheckInfo}.
 */
public class CheckInstance {

	/** The info. */
	private final CheckInfo checkInfo;

	/** The check implementation. */
	private final CheckImplementationBase checkImplementation;

	/** Creates a new instance of the check described by the info. */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		// Each instance owns its own implementation object, so option values and context are never
		// shared between instances.
		this.checkImplementation = checkInfo.instantiate();
	}

	/** Returns the info. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/** Returns the check implementation. */
	public CheckImplementationBase getCheckImplementation() {
		return checkImplementation;
	}

	/**
	 * Sets the option with the given name. Unknown option names and values of the wrong type are
	 * rejected with an {@link IllegalArgumentException}.
	 */
	public void setOption(String name, Object value) {
		CheckOptionWrapper<?> option = checkInfo.getOptions().get(name);
		if (option == null) {
			throw new IllegalArgumentException("Check " + checkInfo.getName() + " has no option " + name);
		}
		try {
			// Field.set throws IllegalArgumentException for an incompatible value, including null
			// for a primitive option. The field was made accessible, so access errors become
			// IllegalStateException.
			option.setValue(checkImplementation, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set option " + name + " of check " + checkInfo.getName(), e);
		}
	}

	/** Initializes the check (after its options were set). */
	public void initialize() throws CheckException {
		checkImplementation.initialize();
	}

	/** Initializes the check and sets its context. */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		// The order is options, then initialize, then context. Derived state may come from options
		// only.
		initialize();
		checkImplementation.setContext(context);
	}

	/** Executes the check on the current element of its context. */
	public void execute() throws CheckException {
		checkImplementation.execute();
	}
}
