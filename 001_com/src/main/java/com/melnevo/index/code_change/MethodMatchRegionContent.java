package com.melnevo.index.code_change;

import java.util.Collections;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.util.EntitySelectionPredicates;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** {@link MatchRegionContent} for programming methods. */
public class MethodMatchRegionContent extends MatchRegionContent {

	private static final long serialVersionUID = 7393364955203294456L;

	/** Path to the entity (e.g. class/global namespace) in which this region is located. */
	private final int[] pathToEntity;

	/** The method region. Can be null when this method match region was deserialized. */
	private transient ShallowEntity entity;

	/** Constructor */
	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity, ELanguage language) {
		super(language);

		CCSMAssert.isNotNull(entity);

		this.entity = entity;
		this.pathToEntity = pathToEntity;

		// The method entity and its nested entities are traversed, so the content is built from the
		// method's own tokens and the tokens of its nested entities.
		ShallowEntity.traverse(Collections.singletonList(entity), new IShallowEntityVisitor() {

			@Override
			public boolean visit(ShallowEntity entity) {
				appendTokens(entity.ownStartTokens());
				return true;
			}

			@Override
			public void endVisit(ShallowEntity entity) {
				/*
				 * We need to add the end tokens of entities that have child entities, to make sure that we actually get
				 * whole methods. That is, we want to add the closing curly brace (}), if there are child entities. This
				 * is not the case for methods with a simple body because those are directly contained in one entity and
				 * the braces would be part of both start and end tokens. However for methods with child entities
				 * (anonymous classes/lambdas) it is not.
				 */
				if (!entity.getChildren().isEmpty()) {
					// End tokens are appended only for entities with children; a leaf entity's
					// start tokens already cover it.
					appendTokens(entity.ownEndTokens());
				}
			}
		});
	}

	/** Returns the entity represented by this region. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Sets the entity represented by this region. */
	public void setEntity(ShallowEntity entity) {
		this.entity = entity;
	}

	/** Returns the path to the entity. */
	public int[] getPathToEntity() {
		return pathToEntity;
	}

	@Override
	public boolean isTrivial() {
		// The entity is transient and is null after deserialization; without an entity or a
		// language, a region is never treated as trivial.
		if (entity == null || language == null) {
			return false;
		}

		// C# additionally accepts its own getter and setter forms on top of the case-insensitive
		// simple ones.
		if (language.equals(ELanguage.CS)) {
			return EntitySelectionPredicates.simpleSetterCaseInsensitive().test(entity)
					|| EntitySelectionPredicates.simpleGetterCaseInsensitive().test(entity)
					|| EntitySelectionPredicates.simpleCSharpSetter().test(entity) || EntitySelectionPredicates.simpleCSharpGetter().test(entity);
		}

		return EntitySelectionPredicates.simpleSetterCaseInsensitive().test(entity) || EntitySelectionPredicates.simpleGetterCaseInsensitive().test(entity);
	}
}
