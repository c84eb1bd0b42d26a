/*
 * Holds the global SAP connection settings, stored as a server option under OPTION_NAME and
 * serialized under the given JSON property names. The update trigger reads the wait limit from it,
 * and the RFC executors pass it on when a JCo destination is configured. The ScheduleOption
 * annotation binds the result-polling schedule to AsynchronousAbapUpdateTrigger. validate returns
 * null when the settings are acceptable and an error message otherwise.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

@OptionCategory(category = EOptionCategory.SAP, orderingHint = 90)
public class GlobalSapSystemConnectionOption implements IOption {

    /** Serialization id */
    private static final long serialVersionUID = 1L;

    /** Name of the global option */
    public static final String OPTION_NAME = "sap.abap.global";

    /** Description of the global option */
    public static final String OPTION_DESCRIPTION = "SAP ABAP System Connections - Global Settings";

    @JsonProperty("jcoSncLibrary")
    @OptionFieldDescription(description = "Full path to the library which provides the SNC service")
    public String jcoSncLibrary = "";

    @JsonProperty("asynchronousExportResultRequestSchedule")
    @OptionFieldDescription(description = "Schedule for requesting results of asynchronous ABAP exports "
            + "(for example '*/10 * * * *' to check every 10 minutes if background job in SAP system has finshed)")
    @ScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
    public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

    /**
     * The trigger converts this value to seconds, for example 24 becomes 86400.
     */
    @JsonProperty("maxAsynchronousWaitHours")
    @OptionFieldDescription(description = "Maximum wait time in hours for results of asynchronous ABAP export jobs. "
            + "Scheduled jobs will not be polled anymore for results after this time-out.")
    public int maxAsynchronousWaitHours = 24;

    @Override
    public String validate() {
        // An empty path means no SNC library is used, so it passes without any file checks.
        if (StringUtils.isEmpty(jcoSncLibrary)) {
            return null;
        }

        // The path is trimmed for the check, but the messages below show the value as entered.
        File sncLibraryFile = new File(jcoSncLibrary.trim());
        if (!sncLibraryFile.exists()) {
            return "SNC library file " + jcoSncLibrary + " not found.";
        }

        // An existing directory at that path is rejected as well.
        if (!sncLibraryFile.isFile()) {
            return "SNC library file " + jcoSncLibrary + " is not a file.";
        }

        return null;
    }

}
