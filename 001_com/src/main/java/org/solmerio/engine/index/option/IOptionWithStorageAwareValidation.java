package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** An option whose values can only be validated with access to the stored data. */
public interface IOptionWithStorageAwareValidation extends IOption {

	/** Validates the option's values; returns an error message or {@code null} if they are valid. */
	String validate(IStorageInfo storageInfo) throws StorageException;
}
