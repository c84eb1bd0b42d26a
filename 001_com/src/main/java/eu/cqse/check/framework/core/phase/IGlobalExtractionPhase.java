package eu.cqse.check.framework.core.phase;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * A phase that extracts values from every element before the checks run, so that checks can use
 * information from other elements. Implementations need a public no-argument constructor.
 */
public interface IGlobalExtractionPhase<T extends IExtractedValue<D>, D extends Serializable> {

	/** Returns the languages whose elements the phase processes. */
	Set<ELanguage> getLanguages();

	/** Returns the information the phase needs in the context. */
	Set<ECheckParameter> getRequiredContextParameters();

	/** Extracts the values of the element of the context. */
	List<T> extract(ITokenElementContext context) throws CheckException;

	/** Recreates a value from its stored parts. */
	T createValue(String uniformPath, String value, D additionalInformation);

	/** Returns whether checks look up uniform paths by value (needs the inverted result storage). */
	boolean needsAccessUniformPathByValue();
}
