package eu.cqse.check.clike;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckImplementationBase;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class of checks on catch clauses of C-like languages. Each caught exception class (several
 * for Java multi-catch) is passed to the subclass; a catch clause without exception type is passed
 * as empty optional.
 */
public abstract class CatchExceptionCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> catches = ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED),
				entity -> entity.getType() == EShallowEntityType.STATEMENT && "catch".equals(entity.getSubtype()));
		for (ShallowEntity catchEntity : catches) {
			// Tokens from the opening brace on are dropped, so the finding covers only catch and
			// its parenthesized part.
			List<IToken> header = getHeaderTokens(catchEntity.ownStartTokens());
			// A catch starting with a brace has no header and is skipped.
			if (header.isEmpty()) {
				continue;
			}
			for (Optional<String> className : getCaughtClassNames(header)) {
				if (createFindingForException(className)) {
					createFinding(getFindingMessage(className), header.get(0), header.get(header.size() - 1));
				}
			}
		}
	}

	/** Returns the tokens of the catch clause up to its body. */
	private static List<IToken> getHeaderTokens(List<IToken> tokens) {
		int end = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LBRACE) {
				end = i;
				break;
			}
		}
		// Without a brace, all tokens form the header.
		return tokens.subList(0, end);
	}

	/** Returns the caught class names (simple names) of the catch header. */
	private static List<Optional<String>> getCaughtClassNames(List<IToken> header) {
		List<Optional<String>> result = new ArrayList<>();
		int open = -1;
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i).getType() == ETokenType.LPAREN) {
				open = i;
				break;
			}
		}
		// No parenthesis means a catch without type, passed as one empty optional.
		if (open < 0) {
			result.add(Optional.empty());
			return result;
		}
		List<IToken> typeTokens = new ArrayList<>();
		for (int i = open + 1; i < header.size() && header.get(i).getType() != ETokenType.RPAREN; i++) {
			IToken token = header.get(i);
			// OR separates multi-catch alternatives, as in "catch (IOException | SQLException e)".
			if (token.getType() == ETokenType.OR) {
				addClassName(typeTokens, result, true);
				typeTokens.clear();
			} else if (token.getType() != ETokenType.FINAL && token.getType() != ETokenType.CONST) {
				typeTokens.add(token);
			}
		}
		// The last part still carries the variable name, so it is not passed as an alternative.
		addClassName(typeTokens, result, false);
		// Empty when the parentheses hold no identifier; the catch then counts as untyped.
		if (result.isEmpty()) {
			result.add(Optional.empty());
		}
		return result;
	}

	/**
	 * Adds the class name of the type tokens (a qualified type, followed by the variable name unless
	 * it is an alternative of a multi-catch).
	 */
	private static void addClassName(List<IToken> typeTokens, List<Optional<String>> result,
			boolean alternative) {
		List<String> identifiers = new ArrayList<>();
		for (IToken token : typeTokens) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				identifiers.add(token.getText());
			} else if (token.getType() != ETokenType.DOT && token.getType() != ETokenType.SCOPE) {
				// Stops at the first token outside a qualified name, e.g. & or * after a C++ type.
				break;
			}
		}
		// Two trailing identifiers mean type and variable: in "java.io.IOException e" the e is
		// dropped and IOException kept.
		boolean hasVariable = !alternative && typeTokens.size() >= 2
				&& typeTokens.get(typeTokens.size() - 1).getType() == ETokenType.IDENTIFIER
				&& typeTokens.get(typeTokens.size() - 2).getType() == ETokenType.IDENTIFIER;
		if (hasVariable && !identifiers.isEmpty()) {
			identifiers.remove(identifiers.size() - 1);
		}
		if (!identifiers.isEmpty()) {
			// Only the simple name, the last identifier, is kept.
			result.add(Optional.of(identifiers.get(identifiers.size() - 1)));
		}
	}

	/** Returns whether a finding is created for the caught class (empty if no class is given). */
	protected abstract boolean createFindingForException(Optional<String> className) throws CheckException;

	/** Returns the finding message for the caught class. */
	protected abstract String getFindingMessage(Optional<String> className);
}
