package eu.cqse.check.framework.core.xpath;

import java.util.Collections;
import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Synthetic root entity of a document whose children are the top level entities. It is the start
 * of path selections (see {@link ShallowEntityPathSelector}). The children keep their own parent
 * (none for top level entities).
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Constructor. */
	public DocumentRootShallowEntity(String documentName) {
		// The root spans no tokens: its token list is empty and both numbers are 0.
		super(EShallowEntityType.MODULE, "document root", documentName, Collections.emptyList(), 0, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void setChildren(List<ShallowEntity> children) {
		// The children's parent is left unchanged, so walking up from a top level entity never
		// reaches this root.
		setChildrenWithoutParent(children);
	}
}
