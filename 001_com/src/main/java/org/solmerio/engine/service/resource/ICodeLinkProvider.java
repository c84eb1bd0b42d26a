package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Interface used by the {@code ResourceService} for creating links from
 * identifiers to their definition in code.
 * <p>
 * Link providers have to register which links should be created by using the
 * {@link FormattedTokenElementInfo#mapTokenToFile(eu.cqse.check.framework.scanner.IToken, String, int)}
 * call.
 */
public interface ICodeLinkProvider {

	/** Registers which tokens in the file represented by the code element are linked to corresponding declarations. */
	public void registerLinks(FormattedTokenElementInfo targetInfo, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccess) throws StorageException;

}
