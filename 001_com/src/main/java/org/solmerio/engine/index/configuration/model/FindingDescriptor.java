package org.solmerio.engine.index.configuration.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

/** Describes a kind of finding an analysis creates and whether and how it is enabled. */
public class FindingDescriptor extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** The tool that creates the findings. */
	private final EAnalysisTool tool;

	/** The languages the findings apply to. */
	private final Set<ELanguage> languages;

	/** How the findings are rated, or {@link EFindingEnablement#OFF}. */
	private EFindingEnablement enablement;

	/** Descriptions of the properties of the findings, by property name. */
	private final Map<String, String> propertyDescriptions = new LinkedHashMap<>();

	/** The category the findings are mapped to, or {@code null}. */
	private String mappedCategory;

	/** The group the findings are mapped to, or {@code null}. */
	private String mappedGroup;

	/** Constructor. */
	public FindingDescriptor(String name, EAnalysisTool tool, Set<ELanguage> languages, EFindingEnablement enablement,
			String description) {
		super(name, description);
		this.tool = tool;
		// EnumSet.copyOf cannot take an empty collection that is not an EnumSet, because it has no
		// element to learn the enum type from. The copy also keeps later changes to the caller's
		// set out.
		if (languages.isEmpty()) {
			this.languages = EnumSet.noneOf(ELanguage.class);
		} else {
			this.languages = EnumSet.copyOf(languages);
		}
		this.enablement = enablement;
	}

	/** @see #tool */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** @see #languages */
	public Set<ELanguage> getLanguages() {
		return Collections.unmodifiableSet(languages);
	}

	/** @see #enablement */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Returns whether the findings are created at all. */
	public boolean isActive() {
		return enablement != EFindingEnablement.OFF;
	}

	/** Sets the enablement from its name. */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		try {
			// Needs the exact constant name, case-sensitive; only surrounding whitespace is
			// dropped. Only IllegalArgumentException is wrapped, so a null value surfaces as a
			// NullPointerException.
			enablement = EFindingEnablement.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException("Invalid finding enablement for " + getName() + ": " + value, e);
		}
	}

	/** Sets the description of a property of the findings. */
	public void setPropertyDescription(String property, String description) {
		// A second description for the same property replaces the first and keeps its original
		// position in the order.
		propertyDescriptions.put(property, description);
	}

	/** Returns the descriptions of the finding properties, by property name. */
	public Map<String, String> getPropertyDescriptions() {
		return Collections.unmodifiableMap(propertyDescriptions);
	}

	/** Sets the category and group the findings are mapped to. */
	public void setMappedCategoryAndGroup(String category, String group) {
		this.mappedCategory = category;
		this.mappedGroup = group;
	}

	/** @see #mappedCategory */
	public String getMappedCategory() {
		return mappedCategory;
	}

	/** @see #mappedGroup */
	public String getMappedGroup() {
		return mappedGroup;
	}

	/** Returns a copy of this descriptor with the given description. */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String description) {
		// The clone takes the current enablement and gets its own copy of the languages and
		// property descriptions. Changing the clone does not affect this descriptor.
		FindingDescriptor clone = new FindingDescriptor(getName(), tool, languages, enablement, description);
		clone.propertyDescriptions.putAll(propertyDescriptions);
		clone.setMappedCategoryAndGroup(mappedCategory, mappedGroup);
		return clone;
	}
}
