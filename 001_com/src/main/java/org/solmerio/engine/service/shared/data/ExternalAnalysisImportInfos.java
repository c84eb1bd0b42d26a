package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A collection of {@link ExternalAnalysisImportInfo} objects. This specialized
 * class is necessary for correct type handling in Jackson and as serialization
 * root type.
 */
public class ExternalAnalysisImportInfos implements Serializable, Iterable<ExternalAnalysisImportInfo<?>> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The encapsulated import infos */
	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/**
	 * Default constructor.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfos() {
		// Required for Jackson
	}

	/**
	 * Constructor.
	 */
	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo<?>> infos) {
		// Copies the entries into this object's own list, so later changes to the argument list do
		// not affect it.
		this.infos.addAll(infos);
	}

	/**
	 * Constructor.
	 */
	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.asList(infos));
	}

	/** Returns the infos */
	public UnmodifiableList<ExternalAnalysisImportInfo<?>> getInfos() {
		// Read-only view of the internal list; changes made through removeIf and addInfo remain
		// visible through it.
		return CollectionUtils.asUnmodifiable(infos);
	}

	/** Removes all entries which fulfill the given condition. */
	public void removeIf(Predicate<? super ExternalAnalysisImportInfo<?>> removalPredicate) {
		infos.removeIf(removalPredicate);
	}

	/** Adds the given info */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/**
	 * Adds all info from the list.
	 */
	public void addAll(ExternalAnalysisImportInfos infosToAdd) {
		// Passing this same object while iterating it through the view could fail with a
		// concurrent modification; separate collections are appended in order.
		infos.addAll(infosToAdd.getInfos());
	}

	/** Get the index-th info. */
	public ExternalAnalysisImportInfo<?> getInfo(int index) {
		return infos.get(index);
	}

	/**
	 * Filters the information by the type.
	 */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		// Keeps only the entries that are instances of clazz, including subclasses, in list order,
		// each cast to T.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}

	/** Returns the paths all analysis info are imported for */
	public Set<String> getContainedPaths() {
		// Collected into a set, so several infos for the same path appear only once; an empty
		// collection yields an empty set.
		return new HashSet<>(CollectionUtils.map(infos, ExternalAnalysisImportInfo::getUniformPath));
	}

	/** Returns {@code true} if no results are available. */
	public boolean isEmpty() {
		return infos.isEmpty();
	}
}
