package eu.cqse.check.framework.typetracker;

import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the variables declared by a shallow entity (e.g. the parameters of a method or the
 * variables of a declaration statement).
 */
public interface ITypeInfoExtractor {

	/** Returns the variables declared by the entity itself (not by its children). */
	List<TypedVariable> extract(ShallowEntity entity);
}
