/*
 * Enumerates the kinds of sink a tainted value can reach, each with a finding message template and
 * a longer description. Templates carry three placeholders in %(...) form for the source variable,
 * the sink variable and the sink location. Most descriptions end with a blank line and one link
 * sentence from AbapSecurityFindingDescriptionLinks. Both texts are fixed per constant and exposed
 * only through getters.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/**
 * Different types of security findings possible.
 */
public enum ETaintSinkType {

    /**
     * Each constant passes the message template first and the description second, matching the
     * constructor's parameter order; swapping them would show the long text as the finding
     * message.
     */
    FILENAME("Directory traversal with `%(sourceVariableName)` propagating to `%(sinkVariableName)` at %(sinkShortLocation).",
            "A data value is read from user input and passed to a critical statement that accepts filenames.\n\n"
                    + AbapSecurityFindingDescriptionLinks.DIRECTORY_TRAVERSAL_LINK),
    OS_COMMAND(
            "Execution of OS command: `%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation).",
            "A data value is read from user input and passed to a statement that executes OS commands.\n\n"
                    + AbapSecurityFindingDescriptionLinks.SYSTEM_COMMAND_INJECTION_LINK),
    SQL_INJECTION(
            "SQL injection from `%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation).",
            "A data value is read from user input and dynamically influences a statement that executes SQL queries.\n\n"
                    + AbapSecurityFindingDescriptionLinks.SQL_INJECTION_LINK),

    /**
     * Unlike the other constants, this description has no trailing link sentence and no blank-line
     * separator.
     */
    USER_DEPENDENT_DB_ACCESS(
            "DB access influenced by user: `%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation).",
            "A data value is read from user input and passed to a statement that executes SQL queries."),
    /**
     * OTHER and GENERIC_MODULE_EXECUTION use the same message template; only their descriptions
     * and linked help pages differ.
     */
    OTHER(
            "Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation).",
            "A data value is read from user input and passed to a critical statement.\n\n"
                    + AbapSecurityFindingDescriptionLinks.GENERAL_SECURITY_LINK),
    GENERIC_MODULE_EXECUTION(
            "Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation).",
            "A data value is read from user input and determines names of executed modules.\n\n"
                    + AbapSecurityFindingDescriptionLinks.DYNAMIC_CALLS_LINK),
    ABAP_COMMAND_INJECTION(
            "ABAP command injection: `%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation).",
            "A data value is read from user input and used to generate executable ABAP code.\n\n"
                    + AbapSecurityFindingDescriptionLinks.ABAP_COMMAND_INJECTION_LINK);

    private String findingDescription;
    String findingMessageTemplate;

    /**
     * Stores both texts unchanged; the placeholders in the template are left unfilled here.
     */
    private ETaintSinkType(String findingMessageTemplate, String findingDescription) {
        this.findingMessageTemplate = findingMessageTemplate;
        this.findingDescription = findingDescription;
    }

    public String getFindingMessageTemplate() {
        return findingMessageTemplate;
    }
    public String getFindingDescription() {
        return findingDescription;
    }
}
