/*
 * Expands a call "group('name')" into a parenthesised, comma-separated list of literal tokens, one
 * for each member user name. The group is looked up by its name in the user group index of the
 * global storage system. The base class detects the call; this class validates the single quoted
 * parameter, builds the list and reports how many tokens it consumed.
 */
package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/**
 * Replaces calls of "group('name')" in queries with the list of the group's members, e.g.
 * "assignee in group('developers')" becomes "assignee in ('alice', 'bob')".
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	/** The global storage system holding the groups. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Constructor. */
	public GroupExpansionPreprocessor(SchemaAwareStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return "group";
	}

	@Override
	protected int insertReplacement(int startIndex, List<QueryToken> tokens, List<QueryToken> newTokens)
			throws QueryParsingException, StorageException {
		String groupName = extractParameterName(tokens, startIndex + 1);
		UserGroup group = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null).getValue(groupName);
		// An unknown group name comes back as null and becomes a parse error rather than an empty
		// list.
		if (group == null) {
			throw new QueryParsingException("Group \"" + groupName + "\" is not defined.", tokens);
		}
		int position = tokens.get(startIndex).getPosition();
		newTokens.add(new QueryToken(EQueryTokenType.LEFT_PAREN, "(", position));
		// The flag puts a comma before each name except the first. For example, members alice and
		// bob give "( alice , bob )", and a group with no members gives just "( )".
		boolean first = true;
		for (String userName : group.getUserNames()) {
			if (!first) {
				newTokens.add(new QueryToken(EQueryTokenType.COMMA, ",", position));
			}
			newTokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, position));
			first = false;
		}
		newTokens.add(new QueryToken(EQueryTokenType.RIGHT_PAREN, ")", position));
		// The call spans four tokens, keyword ( name ), so the last consumed token lies three past
		// the start.
		return 3;
	}
}
