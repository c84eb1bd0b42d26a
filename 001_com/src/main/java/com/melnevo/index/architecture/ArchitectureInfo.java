package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Class for storing project architecture data. Used for persistence and transmission. */
@ExportToTypeScript
public class ArchitectureInfo {

	/**
	 * These key names are shared by the field annotations and the creator parameters, so each JSON
	 * key is read and written under the same name. Renaming one changes both sides at once.
	 */
	private static final String IS_FILE_BASED_PROPERTY = "isFileBased";
	private static final String NAME_PROPERTY = "name";
	private static final String SCOPE_INCLUDE_PATTERN_PROPERTY = "scopeIncludePattern";
	private static final String SCOPE_EXCLUDE_PATTERN_PROPERTY = "scopeExcludePattern";
	private static final String CREATED_BY_PROPERTY = "createdBy";
	private static final String CREATION_DATE_PROPERTY = "creationDate";
	private static final String LAST_MODIFIED_BY_PROPERTY = "lastModifiedBy";
	private static final String MODIFICATION_DATE_PROPERTY = "modificationDate";

	/** Whether the architecture is type- or file-based. */
	@JsonProperty(IS_FILE_BASED_PROPERTY)
	private final boolean isFileBased;

	/** Controls how findings are created for this Architecture. */
	@JsonProperty("findingCreation")
	private final EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;

	/** The name of the architecture. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** Include pattern for files that belong to this architecture. */
	@JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY)
	private final String scopeIncludePattern;

	/** Exclude pattern for files that belong to this architecture. */
	@JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY)
	private final String scopeExcludePattern;

	/** Information about who created the architecture. */
	@Nullable
	@JsonProperty(CREATED_BY_PROPERTY)
	private final String createdBy;

	/** Creation timestamp. */
	@Nullable
	@JsonProperty(CREATION_DATE_PROPERTY)
	private final Long creationDate;

	/** Information about who modified the architecture last. */
	@Nullable
	@JsonProperty(LAST_MODIFIED_BY_PROPERTY)
	private String lastModifiedBy;

	/** Modification timestamp. */
	@Nullable
	@JsonProperty(MODIFICATION_DATE_PROPERTY)
	private Long modificationDate;

	/** component hierarchy. */
	@JsonProperty("root")
	private final List<ArchitectureComponentInfo> root = new ArrayList<>();

	/** The selected dependency policies within the assessment. */
	@JsonProperty("policies")
	private final List<ArchitecturePolicyInfo> policies = new ArrayList<>();

	/** The selected constraints within the assessment. */
	@JsonProperty("constraints")
	private final List<Constraint> constraints = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ArchitectureInfo(@JsonProperty(IS_FILE_BASED_PROPERTY) boolean isFileBased,
							@JsonProperty(NAME_PROPERTY) String name,
							@JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY) String scopeIncludePattern,
							@JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY) String scopeExcludePattern,
							@JsonProperty(CREATED_BY_PROPERTY) String createdBy,
							@JsonProperty(CREATION_DATE_PROPERTY) Long creationDate,
							@JsonProperty(LAST_MODIFIED_BY_PROPERTY) String lastModifiedBy,
							@JsonProperty(MODIFICATION_DATE_PROPERTY) Long modificationDate) {
		// Only these eight properties come in through the creator. root, policies and constraints
		// start as empty lists, and findingCreation keeps its initializer.
		this.isFileBased = isFileBased;
		this.name = name;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.lastModifiedBy = lastModifiedBy;
		this.modificationDate = modificationDate;
	}

	/** Gets the root components. */
	public List<ArchitectureComponentInfo> getComponents() {
		// This returns the live list, not a copy, so callers that add components change this
		// object. The same holds for getPolicies and getConstraints.
		return root;
	}

	/** Gets the policies. */
	public List<ArchitecturePolicyInfo> getPolicies() {
		return policies;
	}

	/** Gets the constraints. */
	public List<Constraint> getConstraints() {
		return constraints;
	}

	/** Get the name. */
	public String getName() {
		return name;
	}

	/** Gets {@link #isFileBased}. */
	public boolean isFileBased() {
		return isFileBased;
	}

	/** Gets {@link #findingCreation}. */
	public EFindingCreationType getFindingCreation() {
		// No constructor parameter sets this field, so its value comes from the field initializer,
		// VIOLATIONS_ORPHANS.
		return findingCreation;
	}

	/** Gets {@link #scopeIncludePattern}. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Gets {@link #scopeExcludePattern}. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Gets {@link #createdBy}. */
	public String getCreatedBy() {
		// This may be null, as may the other creation and modification getters, since the fields
		// are @Nullable. The dates are boxed so that an absent value stays null instead of
		// becoming 0.
		return createdBy;
	}

	/** Gets {@link #creationDate}. */
	public Long getCreationDate() {
		return creationDate;
	}

	/** Gets {@link #lastModifiedBy}. */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/** Gets {@link #modificationDate}. */
	public Long getModificationDate() {
		return modificationDate;
	}
}
