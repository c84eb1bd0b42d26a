package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Describes the properties of a non-melnevo findings type.
 */
@ExportToTypeScript
public class ExternalFindingsDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String NAME_PROPERTY = "name";
    private static final String TYPE_ID_PROPERTY = "typeId";
    private static final String DESCRIPTION_PROPERTY = "description";
    private static final String ENABLEMENT_PROPERTY = "enablement";

    /**
     * Name of the findings type, as presented to the user in the UI. If not set, the getter returns the {@link #typeId}
     * instead.
     */
    @JsonProperty(NAME_PROPERTY)
    @Nullable
    private String name;

    /**
     * ID of the findings type, as presented in the issue session files, and hence also used in configuration, for
     * example to determine enablement of the type.
     */
    @JsonProperty(TYPE_ID_PROPERTY)
    private final String typeId;

    /** Longer description of the findings type. */
    @JsonProperty(DESCRIPTION_PROPERTY)
    private final String description;

    /**
     * Enablement, i.e. default severity/"color" of findings of this type. Can be overwritten using configuration.
     */
    @JsonProperty(ENABLEMENT_PROPERTY)
    private final EFindingEnablement enablement;

    @JsonCreator
    public ExternalFindingsDescription(@JsonProperty(TYPE_ID_PROPERTY) String typeId,
            @JsonProperty(NAME_PROPERTY) String name, @JsonProperty(DESCRIPTION_PROPERTY) String description,
            @JsonProperty(ENABLEMENT_PROPERTY) EFindingEnablement enablement) {
        this.typeId = typeId;
        this.name = name;
        this.description = description;
        this.enablement = enablement;
    }

    /**
     * Creates a description, where typeId and name are the same.
     */
    public ExternalFindingsDescription(String typeId, String description, EFindingEnablement enablement) {
        // The name stored here equals the type id, so getName returns the same value either way.
        this(typeId, typeId, description, enablement);
    }

    public String getDescription() {
        return description;
    }

    public String getTypeId() {
        return typeId;
    }

    public EFindingEnablement getEnablement() {
        return enablement;
    }

    @Override
    public String toString() {
        return "ExternalFindingDescription[" + typeId + ", " + enablement + ", " + '\'' + description + '\'' + "]";
    }

    @Override
    public int hashCode() {
        // Identity is the type id alone; name, description and enablement do not take part in
        // equals or hash.
        return typeId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExternalFindingsDescription)) {
            return false;
        }
        ExternalFindingsDescription other = (ExternalFindingsDescription) obj;
        return other.typeId.equals(typeId);
    }

    /**
     * Returns the name set on this object, or the typeId, if none was set.
     */
    public String getName() {
        // A null or empty name falls back to the type id, so getName never returns an empty name
        // while the type id is set.
        if (!StringUtils.isEmpty(name)) {
            return name;
        }
        return typeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Checks if all identifiers are valid and returns an optional error message in case they are not valid.
     */
    public Optional<String> validateIdentifiers() {
        StringJoiner errorMessageJoiner = new StringJoiner(", ");
        ServiceUtils.getErrorMessageForInvalidIdentifiers(getTypeId(), "Type id").ifPresent(errorMessageJoiner::add);
        // Validation goes through getName, so an unset name is validated as the type id.
        ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(errorMessageJoiner::add);
        if (errorMessageJoiner.length() > 0) {
            return Optional.of(errorMessageJoiner.toString());
        }
        return Optional.empty();
    }
}
