package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.cqse.check.framework.scanner.IToken;

/**
 * An entity found by a shallow parser: a contiguous range of the parsed token list with a type,
 * subtype and name, and child entities nested inside of it.
 */
public class ShallowEntity {

	/** The type. */
	private final EShallowEntityType type;

	/** The subtype (e.g. "class", "if", "simple statement"). */
	private final String subtype;

	/** The name (may be null). */
	private final String name;

	/** The tokens of the parsed list (shared by all entities of one parse). */
	private final List<IToken> tokens;

	/** Index of the first token. */
	private final int startTokenIndex;

	/** Index after the last token. */
	private int endTokenIndex;

	/** Whether the entity was completely parsed (e.g. its closing brace was found). */
	private boolean completed = true;

	/** The parent entity (null for top level entities). */
	private ShallowEntity parent;

	/** The children. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/**
	 * Constructor. The entity spans the tokens from the start index (inclusive) to the end index
	 * (exclusive) of the given token list.
	 */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex, int endTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		// The list is stored, not copied, and all entities of one parse share it. Every index here
		// refers to it.
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (may be null). */
	public String getName() {
		return name;
	}

	/** Returns the parent entity or null for top level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children (unmodifiable). */
	public List<ShallowEntity> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Returns whether the entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Adds a child and makes this entity its parent. */
	public void addChild(ShallowEntity child) {
		// Each call appends, so call order gives child order. Adding the same child twice lists it
		// twice.
		child.parent = this;
		children.add(child);
	}

	/** Replaces the children by the given entities and makes this entity their parent. */
	public void setChildren(List<ShallowEntity> newChildren) {
		// The copy comes first, so passing this entity's own getChildren() view survives the
		// clear.
		List<ShallowEntity> copy = new ArrayList<>(newChildren);
		children.clear();
		for (ShallowEntity child : copy) {
			addChild(child);
		}
	}

	/**
	 * Replaces the children without making this entity their parent (for synthetic roots that must
	 * not change the parsed tree).
	 */
	protected void setChildrenWithoutParent(List<ShallowEntity> newChildren) {
		// The parent links of the new children stay as they were, so the tree they came from is
		// unchanged.
		List<ShallowEntity> copy = new ArrayList<>(newChildren);
		children.clear();
		children.addAll(copy);
	}

	/** Returns the index of the first token in the parsed token list. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token in the parsed token list. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Sets the index after the last token. */
	public void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Returns whether the entity was completely parsed. */
	public boolean isCompleted() {
		return completed;
	}

	/** Marks the entity as not completely parsed (e.g. missing closing brace). */
	public void setIncomplete() {
		completed = false;
	}

	/** Returns whether the entity contains no tokens. */
	public boolean isEmpty() {
		// An end before the start also counts as empty.
		return endTokenIndex <= startTokenIndex;
	}

	/** Returns all tokens of this entity including those of its children. */
	public List<IToken> includedTokens() {
		// subList requires 0 <= start <= end <= token count; any other range throws.
		return Collections.unmodifiableList(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/**
	 * Returns the tokens of this entity before its first child. Without children these are all
	 * tokens.
	 */
	public List<IToken> ownStartTokens() {
		int end = endTokenIndex;
		if (!children.isEmpty()) {
			// The max keeps the range valid if a child starts before this entity.
			end = Math.max(startTokenIndex, children.get(0).getStartTokenIndex());
		}
		return Collections.unmodifiableList(tokens.subList(startTokenIndex, end));
	}

	/**
	 * Returns the tokens of this entity after its last child. Without children these are all tokens.
	 */
	public List<IToken> ownEndTokens() {
		int start = startTokenIndex;
		if (!children.isEmpty()) {
			// The min keeps the range valid if a child ends after this entity.
			start = Math.min(endTokenIndex, children.get(children.size() - 1).getEndTokenIndex());
		}
		return Collections.unmodifiableList(tokens.subList(start, endTokenIndex));
	}

	/** Returns the complete token list the entity was parsed from (not only its own tokens). */
	public List<IToken> getAllTokens() {
		return Collections.unmodifiableList(tokens);
	}

	/** Returns whether the start token index points to a token of the parsed list. */
	public boolean hasValidStartToken() {
		return startTokenIndex >= 0 && startTokenIndex < tokens.size();
	}

	/**
	 * Returns the tokens of this entity that do not belong to any child, as segments: the tokens
	 * before the first child, between the children and after the last child (empty segments are
	 * left out).
	 */
	public List<List<IToken>> ownTokens() {
		List<List<IToken>> result = new ArrayList<>();
		int position = startTokenIndex;
		for (ShallowEntity child : children) {
			// For an entity spanning 0 to 10 with children 2 to 4 and 6 to 8, the segments are
			// 0-2, 4-6 and 8-10. The position never moves backwards, so overlapping children yield
			// no duplicate tokens.
			int end = Math.max(position, child.getStartTokenIndex());
			if (end > position) {
				result.add(Collections.unmodifiableList(tokens.subList(position, end)));
			}
			position = Math.max(position, child.getEndTokenIndex());
		}
		if (position < endTokenIndex) {
			result.add(Collections.unmodifiableList(tokens.subList(position, endTokenIndex)));
		}
		return result;
	}

	/** Returns the first token or null if the entity is empty. */
	private IToken firstToken() {
		if (isEmpty()) {
			return null;
		}
		return tokens.get(startTokenIndex);
	}

	/** Returns the last token or null if the entity is empty. */
	private IToken lastToken() {
		if (isEmpty()) {
			return null;
		}
		return tokens.get(endTokenIndex - 1);
	}

	/** Returns the 1-based line of the first token (-1 if empty). */
	public int getStartLine() {
		IToken token = firstToken();
		if (token == null) {
			return -1;
		}
		return token.getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token (-1 if empty). */
	public int getEndLine() {
		IToken token = lastToken();
		if (token == null) {
			return -1;
		}
		// Line breaks inside the last token are added, so an entity ending in a multi-line token
		// ends on that token's last line. Only '\n' is counted.
		return token.getLineNumber() + 1 + countLineBreaks(token.getText());
	}

	/** Returns the number of line breaks in the given text. */
	private static int countLineBreaks(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	/** Returns the offset of the first character (-1 if empty). */
	public int getStartOffset() {
		IToken token = firstToken();
		if (token == null) {
			return -1;
		}
		return token.getOffset();
	}

	/** Returns the offset of the last character, inclusive (-1 if empty). */
	public int getEndOffset() {
		IToken token = lastToken();
		if (token == null) {
			return -1;
		}
		return token.getEndOffset();
	}

	/** Traverses this entity and its children with the visitor. */
	public void acceptVisitor(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			// The loop runs over a copy, so a visitor may change the children without a
			// ConcurrentModificationException. Children it adds are not visited in this pass.
			for (ShallowEntity child : new ArrayList<>(children)) {
				child.acceptVisitor(visitor);
			}
		}
		// endVisit runs even when visit returned false.
		visitor.endVisit(this);
	}

	/** Traverses the given entities and their children with the visitor. */
	public static void traverse(List<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		// A null list is treated like an empty one.
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : entities) {
			entity.acceptVisitor(visitor);
		}
	}

	/** Returns a one line description of this entity (without its children). */
	public String toLocalString() {
		StringBuilder builder = new StringBuilder();
		appendLocalString(builder);
		return builder.toString();
	}

	/** Appends the one line description of this entity. */
	private void appendLocalString(StringBuilder builder) {
		// A null subtype or name is printed as "null".
		builder.append(type).append(": ").append(subtype).append(": ").append(name).append(" (lines ")
				.append(getStartLine()).append('-').append(getEndLine()).append(')');
		if (!completed) {
			builder.append(" [incomplete]");
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder, 0);
		return builder.toString();
	}

	/** Appends an indented tree representation. */
	private void appendTo(StringBuilder builder, int indent) {
		for (int i = 0; i < indent; i++) {
			builder.append("  ");
		}
		appendLocalString(builder);
		builder.append('\n');
		for (ShallowEntity child : children) {
			child.appendTo(builder, indent + 1);
		}
	}
}
