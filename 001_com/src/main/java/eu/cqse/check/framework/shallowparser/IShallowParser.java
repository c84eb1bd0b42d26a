package eu.cqse.check.framework.shallowparser;

import java.util.List;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A shallow parser groups tokens into a tree of entities (types, methods, statements) without
 * building a full syntax tree.
 */
public interface IShallowParser {

	/** Parses the tokens of a whole file and returns the top level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException;

	/** Parses tokens that form statements (e.g. a method body or a code fragment). */
	List<ShallowEntity> parseFragment(List<IToken> tokens) throws ShallowParserException;
}
