/*
 * Builds one sentence per ABAP security topic that links to an external help page, in Markdown
 * link syntax. The constants are computed once, when the class is initialized, by joining a shared
 * base address with a page-specific suffix. ETaintSinkType appends them to its finding
 * descriptions.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/**
 * Container for ABAP security finding links.
 */
class AbapSecurityFindingDescriptionLinks {
    /**
     * Shared prefix of every help page address; each link constant appends only the page file name
     * to it.
     */
    private static final String BASE_URL = "https://help.sap.com/doc/abapdocu_751_index_htm/7.51/en-US/";

    static final String SQL_INJECTION_LINK = buildMarkupLinkSentence("SAP help page on SQL injection",
            BASE_URL + "abensql_inj_dyn_tokens_scrty.htm");
    static final String DYNAMIC_CALLS_LINK = buildMarkupLinkSentence("SAP help page on dynamic calls",
            BASE_URL + "abendyn_call_scrty.htm");
    static final String DIRECTORY_TRAVERSAL_LINK = buildMarkupLinkSentence("SAP help page on directory traversal",
            BASE_URL + "abendyn_file_scrty.htm");
    static final String SYSTEM_COMMAND_INJECTION_LINK = buildMarkupLinkSentence(
            "SAP help page on system command injection", BASE_URL + "abensys_comm_injections_scrty.htm");
    static final String ABAP_COMMAND_INJECTION_LINK = buildMarkupLinkSentence(
            "SAP help page on ABAP command injection", BASE_URL + "abengeneric_prog_scrty.htm");
    static final String GENERAL_SECURITY_LINK = buildMarkupLinkSentence(
            "SAP help page on security risks caused by input from outside",
            BASE_URL + "abendynamic_programming_scrty.htm");

    /**
     * Wraps text and address into one sentence, e.g. ("Foo", "x.htm") gives "For further
     * information see [Foo](x.htm)."
     */
    private static final String buildMarkupLinkSentence(String linkText, String linkURL) {
        return "For further information see [" + linkText + "](" + linkURL + ").";
    }
}
