package eu.cqse.check.base;

import java.util.List;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckImplementationBase;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class of checks on thrown exceptions: finds statements of the form "throw new X(...)" in
 * methods and reports those the subclass accepts.
 */
public abstract class ThrowExceptionCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if (!skipMethod(method)) {
				processStatements(method.getChildren());
			}
		}
	}

	/** Inspects the statements (not descending into nested methods, which are handled on their own). */
	private void processStatements(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Keeps a throw in a nested method from being reported again for each enclosing
			// method.
			if (entity.getType() == EShallowEntityType.METHOD) {
				continue;
			}
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				processThrow(entity.ownStartTokens());
			}
			// Children of statements are searched too, e.g. throws inside if or loop blocks.
			processStatements(entity.getChildren());
		}
	}

	/** Creates a finding if the tokens throw a newly created exception the subclass reports. */
	private void processThrow(List<IToken> tokens) {
		// Needs throw, new and at least one more token; "throw e;" is ignored, as no new exception
		// is created.
		if (tokens.size() < 3 || tokens.get(0).getType() != ETokenType.THROW
				|| tokens.get(1).getType() != ETokenType.NEW) {
			return;
		}
		String exceptionClassName = null;
		// Reads the qualified name up to the first other token: for
		// "java.lang.IllegalStateException(" the last identifier, IllegalStateException, is kept.
		for (int i = 2; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.IDENTIFIER) {
				exceptionClassName = tokens.get(i).getText();
			} else if (type != ETokenType.DOT && type != ETokenType.SCOPE) {
				break;
			}
		}
		// The name is null when no identifier follows new.
		if (exceptionClassName != null && createFindingForException(tokens, exceptionClassName)) {
			// The finding spans the whole statement, and its message ends with the class name in
			// backticks.
			createFinding(getFindingMessage(tokens) + "`" + exceptionClassName + "`", tokens.get(0),
					tokens.get(tokens.size() - 1));
		}
	}

	/** Returns whether the method (and its statements) is skipped. */
	public abstract boolean skipMethod(ShallowEntity entity);

	/** Returns whether a finding is created for the throw statement with the given exception class. */
	public abstract boolean createFindingForException(List<IToken> tokens, String exceptionClassName);

	/** Returns the message prefix of findings for the throw statement tokens. */
	protected abstract String getFindingMessage(List<IToken> tokens);
}
