/*
 * Finds ABAP statements whose tokens show a value reaching a dangerous operation, and pairs each
 * such value with a taint sink for one control-flow node. getAbapSinkRelations runs a fixed series
 * of independent pattern checks over the node's tokens, and all of them append to one shared
 * PairList. Each check matches token types or texts at fixed offsets and picks out the identifier
 * that controls the operation. It then asks TaintSinkRecognizer for a sink, which is added only
 * when the lookup returns one. The static tables map known function, class and method names to the
 * parameter names whose actual values reach files or OS commands. One statement can match several
 * checks and so yield several pairs.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import static eu.cqse.check.framework.scanner.ETokenType.*;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.util.abap.AbapLanguageFeatureParser;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Taint recognizer for ABAP specific sinks.
 */
public class AbapTaintSinkRecognizer {

    /**
     * Each description template holds the placeholder `%variableName%` and is passed to
     * TaintSinkRecognizer along with the variable name that matched.
     */
    private static final String GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Generic code invocation `%variableName%`";

    private static final String DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE = "Dynamic creation of instance of class `%variableName%`";

    private static final String GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of generic subroutine `%variableName%`";

    private static final String GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of subroutine in generic program `%variableName%`";

    private static final String OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable `%variableName%` determines which dataset is loaded.";

    private static final String OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE = "`OPEN DATASET FILTER` using tainted variable `%variableName%`";

    private static final String SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Call target determined by tainted variable `%variableName%`";

    private static final String OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "OS command injection with tainted variable `%variableName%`";

    private static final String COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "ABAP Command Injection with tainted variable `%variableName%`";

    private static final String NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Native SQL injection with tainted variable `%variableName%`";

    private static final String LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE = "Loop bound influenced by tainted variable `%variableName%`";

    private static final String GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE = "Submitted method determined by tainted variable `%variableName%`";

    private static final String GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Name of called entity is influenced by tainted variable `%variableName%`";

    private static final String OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in dynamic OpenSQL statement.";

    private static final String USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in OpenSQL statement.";

    /**
     * The name is lower-case and is compared as token text against the first token of the
     * statement, together with the following `=>` token.
     */
    private static final String CL_GUI_FRONTEND_SERVICES_CLASSNAME = "cl_gui_frontend_services";

    // For each method in cl_gui_frontend_services, contain the exporting parameters (may be
    // multiple), that are exposed to manipulation by the user and will be used to access files or
    // directories.
    private static final Map<String, Set<String>> CL_GUI_FRONTEND_SERVICES_FUNCTIONS = PairList
            .zip(Arrays.asList("directory_create", "directory_delete", "directory_list_files",
                            "directory_set_current", "file_copy", "file_delete", "file_get_attributes",
                            "file_set_attributes", "gui_download", "gui_upload"),
                    Arrays.asList(Collections.singleton("directory"), Collections.singleton("directory"),
                            Collections.singleton("directory"), Collections.singleton("current_directory"),
                            CollectionUtils.asHashSet("source", "destination"), Collections.singleton("filename"),
                            Collections.singleton("filename"), Collections.singleton("filename"),
                            Collections.singleton("filename"), Collections.singleton("filename")))
            .toMap();

    // For each known function that contains directory traversal, contains the name of the formal
    // parameter, which is vulnerable to directory traversal
    private static final Map<String, String> DIRECTORY_TRAVERSAL_FUNCTIONS = PairList.zip(
            Arrays.asList("'gui_upload'", "'gui_remove_directory'", "'gui_delete_file'", "'gui_download'",
                    "'gui_get_file_info'", "'gui_create_directory'"),
            Arrays.asList("filename", "dirname", "file_name", "filename", "fname", "dirname")).toMap();

    /**
     * The keys keep the surrounding quotes and are upper-case, because lookups use the raw
     * CHARACTER_LITERAL text upper-cased. For example, `'sxpg_call_system'` becomes
     * `'SXPG_CALL_SYSTEM'` and matches. The parameter names are searched case-insensitively in
     * findNamedParameterValue.
     */
    private static final Map<String, Set<String>> SXPG_FUNCTION_SINKS = CollectionUtils.asMap(
            Pair.createPair("'SXPG_COMMAND_EXECUTE'", CollectionUtils.asHashSet("additional_parameters")),
            Pair.createPair("'SXPG_COMMAND_EXECUTE_LONG'", CollectionUtils.asHashSet("additional_parameters", "long_params")),
            Pair.createPair("'SXPG_CALL_SYSTEM'", CollectionUtils.asHashSet("additional_parameters", "long_params"))
    );

    /**
     * Returns a pair list of all sinks found for the given tokens. If a sink occurs, the first
     * element of the tuple (i.e., the variable or constant) is the element that diverts control.
     */
    /* package */ PairList<TaintGraphReferenceBase, TaintGraphSink> getAbapSinkRelations(ControlFlowNode node,
                                                                                         MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                                                         StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // Shared accumulator that every check below appends to. Pairs appear in the order in which
        // the checks run.
        PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();

        List<IToken> tokens = node.getTokens();
        // Statements of two or fewer tokens yield no sinks. This guard also lets later checks read
        // tokens.get(2) once their leading tokens have matched.
        if (tokens.size() <= 2) {
            return PairList.emptyPairList();
        }

        // The checks run unconditionally and in this order; none of them stops the others. For
        // example, an OPEN DATASET statement with FILTER is seen both by the filter check here and
        // by checkForOpenDatasetSink below.
        checkForOpenDatasetFilterSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForCallSystemFunctions(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForReadInsertReportSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForGenerateSubroutineSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForExecSQLSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForLoopIterationLimitSink(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForOpenDatasetSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForGenericModuleExecutionSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForOpenSqlInjectionSinkInWithStatement(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForSystemCommandInjection(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForCreateObjectSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForPerformCallToGenericCode(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForDirectoryTraversalSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForGuiFrontendServices(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForOpenCursorSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
        checkForSxpgCommands(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);

        return sinkRelations;
    }

    /** Checks for taint sinks from Open SQL queries. */
    private static void checkForOpenSqlInjectionSinks(ControlFlowNode node,
                                                      MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                      PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                      StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // we check for the most common Open SQL statements (with dynamic component)
        if (tokens.size() >= 2 && EnumSet
                .of(ETokenType.SELECT, ETokenType.DELETE, ETokenType.UPDATE, ETokenType.INSERT, ETokenType.MODIFY)
                .contains(tokens.get(0).getType()) && tokens.get(1).getType() != ETokenType.REPORT) {

            // Every variable the node reads is classified, not just those after FROM or WHERE. A
            // read that sits alone inside parentheses, as in a dynamic part such as `WHERE
            // (lv_cond)`, becomes SQL_INJECTION, and any other read becomes
            // USER_DEPENDENT_DB_ACCESS. The check above excludes INSERT REPORT, which
            // checkForReadInsertReportSink handles instead. Example: `SELECT * FROM (lv_tab) WHERE
            // id = lv_id.` gives lv_tab as SQL_INJECTION and lv_id as USER_DEPENDENT_DB_ACCESS,
            // provided both are known.
            for (String read : node.getReadWriteInfo().getReads()) {
                // When this method is reached from the WITH check, tokens is a sublist, but the
                // reads still come from the whole node. Parentheses are looked for only in the
                // sublist.
                if (isEnclosedByParentheses(read, tokens)) {
                    sinkRelations.addIfPresent(TaintSinkRecognizer
                            .getSinkIfKnownVariable(read, OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                                    ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
                } else {
                    sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(read,
                            USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                            ETaintSinkType.USER_DEPENDENT_DB_ACCESS, element, offsetTransformer,
                            rawLineOffsetConverter));
                }
            }
        }
    }

    /**
     * Checks for taint sinks from Open SQL queries in WITH statements (i.e., via subqueries in the
     * select list). We know these statements' format to be "WITH [taint_sink_stmt] AS (...)"
     *
     * <p>
     * NOTE: Tokens are ordered like "WITH <potential_sink_identifier> AS ( SELECT ..."
     */
    private static void checkForOpenSqlInjectionSinkInWithStatement(ControlFlowNode node,
                                                                    MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                                    PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                                    StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // At least five tokens are needed to hold `WITH name AS ( SELECT`.
        if (tokens.size() <= 4) {
            return;
        }
        // The first token is not checked to be WITH, so any statement with AS directly followed by
        // `(` is reparsed from the token after the parenthesis. If AS sits at index 2, the sublist
        // starts at index 4, which the recursive call then requires to be SELECT, DELETE, UPDATE,
        // INSERT or MODIFY.
        int startOfSequence = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, AS, LPAREN);
        if (startOfSequence != TokenStreamUtils.NOT_FOUND) {
            checkForOpenSqlInjectionSinks(node, state, element, sinkRelations,
                    tokens.subList(startOfSequence + 2, tokens.size()), offsetTransformer, rawLineOffsetConverter);
        }
    }

    /** Checks whether the given {@code variable} is within a pair of parentheses in the tokens. */
    private static boolean isEnclosedByParentheses(String variableName, List<IToken> tokens) {
        // Only a single identifier standing directly between `(` and `)` counts. `( lv_a + lv_b )`
        // matches neither name. Each returned index points at the `(`, so the identifier sits at
        // index + 1.
        for (Integer lParenIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, LPAREN, IDENTIFIER, RPAREN)) {
            // The match ignores case, so the read name and the token text may differ in case.
            if (tokens.get(lParenIndex + 1).getText().equalsIgnoreCase(variableName)) {
                return true;
            }
        }

        // No `( IDENTIFIER )` triple names the variable, so the read is treated as a non-dynamic
        // use.
        return false;
    }

    /**
     * Checks for generic ABAP function execution sinks which are unsafe, if the called module name
     * depends on user entered values.
     */
    private static void checkForGenericModuleExecutionSink(MethodTaintGraphGenerationAnalysisState state,
                                                           TokenElementInfo element,
                                                           PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                           StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // The second token of SUBMIT is taken as the program name, lower-cased. For example,
        // `SUBMIT lv_prog AND RETURN.` looks up "lv_prog".
        if (tokens.size() >= 2 && TokenStreamUtils.startsWith(tokens, SUBMIT)) {
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(1).getText().toLowerCase(),
                    GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                    ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
        }

        // The CALL branch below reads tokens 1 through 3.
        if (tokens.size() < 3) {
            return;
        }

        if (TokenStreamUtils.startsWith(tokens, CALL)) {
            ETokenType calledEntityType = tokens.get(1).getType();
            // Only CALL TRANSACTION, CALL FUNCTION and CALL METHOD are examined. Other CALL forms
            // are left to checkForCallSystemFunctions and checkForSystemCommandInjection.
            if (EnumSet.of(TRANSACTION, FUNCTION, ETokenType.METHOD).contains(calledEntityType)) {

                // A `=>` or `->` at index 3 means token 2 is the left side of a class or object
                // access, not the called name, so it is skipped. `CALL FUNCTION lv_fname EXPORTING
                // ...` passes this test and looks up lv_fname, while `CALL METHOD lcl=>run` does
                // not.
                if (!EnumSet.of(EQGT, ARROW).contains(tokens.get(3).getType())
                        && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))) {
                    sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
                            tokens.get(2).getText().toLowerCase(), GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE,
                            state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer,
                            rawLineOffsetConverter));
                }

                // This runs for all three entity kinds, whether or not the direct-name test
                // matched, so parenthesised and `->`/`=>` forms are also checked.
                checkForDynamicGenericModuleExecution(state, element, sinkRelations, tokens, offsetTransformer,
                        rawLineOffsetConverter);
            }
        }
    }

    /** Checks for dynamic loading of classes during runtime. */
    private static void checkForCreateObjectSink(MethodTaintGraphGenerationAnalysisState state,
                                                 TokenElementInfo element,
                                                 PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                 StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // CREATE OBJECT with a dynamic type needs the tokens CREATE(0) OBJECT(1) ref(2) TYPE(3)
        // ((4) name(5) )(6).
        if (tokens.size() < 6) {
            return;
        }

        // Only the exact form `CREATE OBJECT ref TYPE ( lv_class )` is matched. lv_class at index
        // 5 is then looked up as a GENERIC_MODULE_EXECUTION sink.
        if (TokenStreamUtils.startsWith(tokens, CREATE, OBJECT)
                && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))
                && TokenStreamUtils.hasTokenTypeSequence(tokens, 3, TYPE, LPAREN)
                && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(5)) && tokens.get(6).getType() == RPAREN) {

            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(5).getText().toLowerCase(),
                    DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                    ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
        }
    }

    /**
     * Checks for generic ABAP PERFORM execution sinks which are unsafe, if the called module name
     * depends on user entered values.
     */
    private static void checkForPerformCallToGenericCode(MethodTaintGraphGenerationAnalysisState state,
                                                         TokenElementInfo element,
                                                         PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                         StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        if (tokens.size() <= 1 && tokens.get(0).getType() == ETokenType.PERFORM) {
            return;
        }

        // Matches `PERFORM ( lv_form )` with the subroutine name at index 2 and `)` at index 3.
        if (tokens.size() >= 4 && TokenStreamUtils.hasTokenTypeSequence(tokens, 0, PERFORM, ETokenType.LPAREN)
                && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2)) && tokens.get(3).getType() == RPAREN) {
            sinkRelations
                    .addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
                            GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                            ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
        }

        // This searches from index 1 for `IN PROGRAM (` and does not require PERFORM as the first
        // token. Example: `PERFORM frm IN PROGRAM ( lv_prog ) ...` gives startOfInProgram 2,
        // lv_prog at 5 and `)` at 6, so at least 7 tokens are needed.
        int startOfInProgram = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 1, ETokenType.IN, ETokenType.PROGRAM,
                ETokenType.LPAREN);
        if (startOfInProgram != TokenStreamUtils.NOT_FOUND && tokens.size() > startOfInProgram + 4) {
            if (AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(startOfInProgram + 3))
                    && tokens.get(startOfInProgram + 4).getType() == RPAREN) {
                sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
                        tokens.get(startOfInProgram + 3).getText().toLowerCase(), GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE,
                        state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer,
                        rawLineOffsetConverter));
            }
        }
    }

    /** Checks for dynamic execution of programs or functions, with function or method parameters. */
    private static void checkForDynamicGenericModuleExecution(MethodTaintGraphGenerationAnalysisState state,
                                                              TokenElementInfo element,
                                                              PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                              StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // Note: Token indexes correspond to: CALL(0) - TYPE(1) - MODULE(2) ...
        // Hence, our integer variable counter `patternStart` equals the current final pattern's
        // start
        int patternStart = 2;

        // The sublist drops the last token, so the `( IDENTIFIER )` at indexes 2 to 4 must be
        // followed by at least one more token before the statement's final token. Here the called
        // name is the token at index 3.
        if (TokenStreamUtils.startsWith(tokens.subList(2, tokens.size() - 1), LPAREN, IDENTIFIER, RPAREN)) {
            // We have to handle the special case CALL [TYPE](2) [LPAR](3) [VARIABLE](4) [RPAR](5)
            // [FUNCTION_PART]... which MUST contain something after the closing parenthesis
            sinkRelations
                    .addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(3).getText().toLowerCase(),
                            GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                            ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
            // Scanning then resumes at index 5, right after the `)`, so the same parenthesised
            // name is not reported again below.
            patternStart += 3;
        } else {
            // Without a parenthesised name, index 2 holds the plain called name and scanning
            // resumes at index 3.
            patternStart++;
        }

        // Nothing is left after the called name to search for the arrow patterns.
        if (tokens.size() <= patternStart) {
            // Must be some previous handled pattern...
            return;
        }

        // Here we handle the case that the module name is dynamic due to inline-declarations
        // (CALL TRANSACTION ([TAINTED]) (IMPORTING | USING | ...))
        int rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, RPAREN, ARROW);

        // `->` is tried first, and `=>` is used only when no `) ->` pair exists from patternStart
        // onward.
        if (rparenBeforeArrow == TokenStreamUtils.NOT_FOUND) {
            rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, RPAREN, EQGT);
        }

        // The `(` two tokens before the `)` requires a single identifier inside the parentheses,
        // and that identifier at rparen - 1 is the one looked up. Because patternStart is at least
        // 3, rparenBeforeArrow - 2 is never negative.
        if (rparenBeforeArrow != TokenStreamUtils.NOT_FOUND && tokens.get(rparenBeforeArrow - 2).getType() == LPAREN) {
            // The sink is taken by token position rather than by name, which differs from the
            // name-based lookups elsewhere in this class.
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(rparenBeforeArrow - 1, tokens,
                    ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE,
                    element, state, offsetTransformer, rawLineOffsetConverter));
        }

        // Here we deal with the case that the module name is dynamic due to inline-declarations
        // (CALL TRANSACTION (([TAINTED])) (IMPORTING | USING | ...))
        int lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ARROW, LPAREN);

        // As above, `->` takes precedence over `=>`.
        if (lparenAfterArrow == TokenStreamUtils.NOT_FOUND) {
            lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, EQGT, LPAREN);
        }

        // The identifier must be followed by `)` three tokens after the arrow. Example: `CALL
        // METHOD lo_obj -> ( lv_meth ) ...` gives the arrow at 3, `(` at 4, lv_meth at 5 and `)`
        // at 6, so lv_meth is looked up by its index.
        if (lparenAfterArrow != TokenStreamUtils.NOT_FOUND && tokens.get(lparenAfterArrow + 3).getType() == RPAREN) {
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(lparenAfterArrow + 2, tokens,
                    ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE,
                    element, state, offsetTransformer, rawLineOffsetConverter));
        }
    }

    /** Checks for taint sinks from loops, and, specifically, from loop bounds and iterations. */
    private static void checkForLoopIterationLimitSink(ControlFlowNode node,
                                                       MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                       PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                       StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // The DO bound must be a single identifier right before TIMES and the closing dot,
        // wherever the sequence appears. `DO lv_count TIMES.` gives index 0 and looks up lv_count,
        // while `DO lv_n + 1 TIMES.` does not match. A non-negative index marks a match.
        int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), DO, IDENTIFIER, TIMES, DOT);
        if (index >= 0) {
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 1).getText().toLowerCase(),
                    LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER, element, offsetTransformer,
                    rawLineOffsetConverter));
        }

        // For WHILE, every variable the node reads is treated as influencing the loop bound, not
        // only those that follow WHILE.
        if (TokenStreamUtils.startsWith(tokens, WHILE)) {
            sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node, LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state,
                    element, tokens, ETaintSinkType.OTHER, offsetTransformer, rawLineOffsetConverter));
        }
    }

    /** Checks for taint sinks in native SQL queries (which are unsafe!). */
    private static void checkForExecSQLSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                            PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                            StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // The token right after EXEC SQL is looked up. Whatever token sits there is tried, and
        // only a returned sink is added.
        int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), EXEC, SQL);
        if (index >= 0) {
            // Guards against EXEC SQL being the last two tokens of the statement.
            if (index + 2 < tokens.size()) {
                sinkRelations.addIfPresent(
                        TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 2).getText().toLowerCase(),
                                NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                                ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
            }
        }
    }

    /** Checks for taint sinks in the statement GENERATE SUBROUTINE POOL. */
    private static void checkForGenerateSubroutineSink(MethodTaintGraphGenerationAnalysisState state,
                                                       TokenElementInfo element,
                                                       PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                       StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // In `GENERATE SUBROUTINE POOL lt_source NAME lv_prog.` the token after POOL (index + 3),
        // lt_source here, is the one looked up.
        int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), GENERATE, SUBROUTINE, POOL);
        if (index >= 0) {
            if (index + 3 < tokens.size()) {
                sinkRelations.addIfPresent(
                        TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 3).getText().toLowerCase(),
                                COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                                ETaintSinkType.ABAP_COMMAND_INJECTION, element, offsetTransformer,
                                rawLineOffsetConverter));
            }
        }
    }

    /** Checks for taint sinks in the statement READ/INSERT REPORT FROM. */
    private static void checkForReadInsertReportSink(MethodTaintGraphGenerationAnalysisState state,
                                                     TokenElementInfo element,
                                                     PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                     StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // The report name at index 2 is read below.
        if (tokens.size() < 3) {
            return;
        }
        // Matches `READ REPORT name ...` and `INSERT REPORT name ...`.
        if (EnumSet.of(ETokenType.READ, ETokenType.INSERT).contains(tokens.get(0).getType())
                && tokens.get(1).getType() == ETokenType.REPORT) {

            // The report name itself is a command-injection sink.
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
                    COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION,
                    element, offsetTransformer, rawLineOffsetConverter));

            // In `INSERT REPORT lv_prog FROM lt_src.` the source table lt_src at index 4 is a
            // second sink. A READ REPORT with FROM at index 3 is handled the same way.
            if (tokens.size() >= 5 && tokens.get(3).getType() == ETokenType.FROM) {
                sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(4).getText().toLowerCase(),
                        COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION,
                        element, offsetTransformer, rawLineOffsetConverter));
            }

        }
    }

    /** Checks for generic system function calls and for taint sinks in OS commands calls. */
    private static void checkForCallSystemFunctions(ControlFlowNode node,
                                                    MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                    PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                    StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // The literal is compared with its quotes and ignoring case, so `CALL 'system'` also
        // matches. Every variable the node reads becomes an OS_COMMAND sink.
        if (TokenStreamUtils.startsWith(tokens, CALL, CHARACTER_LITERAL)) {
            String literalText = tokens.get(1).getText();
            if (literalText.equalsIgnoreCase("'SYSTEM'") || literalText.equalsIgnoreCase("'ThWpInfo'")) {
                sinkRelations.addAll(
                        TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
                                OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
                                ETaintSinkType.OS_COMMAND, offsetTransformer, rawLineOffsetConverter));
            }
        }
        // The same all-reads rule applies to CALL FUNCTION with the two remote-execution function
        // literals.
        if (TokenStreamUtils.startsWith(tokens, CALL, FUNCTION, CHARACTER_LITERAL)) {
            String literalText = tokens.get(2).getText();
            if (literalText.equalsIgnoreCase("'RFC_REMOTE_EXEC'") || literalText.equalsIgnoreCase("'RFC_REMOTE_PIPE'")) {
                sinkRelations.addAll(
                        TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
                                OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
                                ETaintSinkType.OS_COMMAND, offsetTransformer, rawLineOffsetConverter));
            }
        }
    }

    /**
     * Checks for taint sinks in calls to SXPG_* function commands.
     */
    private static void checkForSxpgCommands(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        if (TokenStreamUtils.startsWith(tokens, CALL, FUNCTION, CHARACTER_LITERAL)) {
            String literalText = tokens.get(2).getText();
            // Functions not in the table map to an empty set, so the loop does nothing. Each
            // listed parameter is checked separately, so one call can yield up to two sinks.
            for (String sinkParameter : SXPG_FUNCTION_SINKS.getOrDefault(literalText.toUpperCase(), Collections.emptySet())) {
                // Only a parameter written as `name = identifier` yields a value. Literals and
                // expressions are ignored.
                Optional<String> parameterValue = findNamedParameterValue(tokens, sinkParameter);
                if (parameterValue.isPresent()) {
                    sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(parameterValue.get(),
                            OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state,
                            tokens, ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
                }
            }
        }
    }

    /** Returns the value of the named parameter if token matches pattern sink = (IDENTIFIER) . */
    private static Optional<String> findNamedParameterValue(List<IToken> tokens, String parameterName) {
        // This finds the first token anywhere in the statement whose text equals the parameter
        // name, ignoring case. If the name first appears in some other role, the pattern below
        // fails even when a later token would fit.
        int parameterIndex = TokenStreamTextUtils.findFirstCaseInsensitive(tokens, 0, tokens.size(), parameterName);
        // Example: `additional_parameters = lv_params` matches IDENTIFIER EQ IDENTIFIER, and the
        // value at index + 2 is normalized before lookup.
        if (TokenStreamUtils.hasTokenTypeSequence(tokens, parameterIndex, IDENTIFIER, EQ, IDENTIFIER)) {
            return Optional
                    .of(AbapLanguageFeatureParser.normalizeVariable(tokens.get(parameterIndex + 2).getText()));
        }
        return Optional.empty();
    }

    /** Checks for dynamic and unsafe calls to the system. */
    private static void checkForSystemCommandInjection(MethodTaintGraphGenerationAnalysisState state,
                                                       TokenElementInfo element,
                                                       PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                       StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // Any statement starting with CALL has its second token's text looked up as a variable,
        // whatever that token is. For `CALL FUNCTION ...` this is "function", and a sink results
        // only if the lookup returns one.
        if (TokenStreamUtils.startsWith(tokens, CALL) && tokens.size() > 1) {
            String literalText = tokens.get(1).getText();
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(literalText.toLowerCase(),
                    SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                    ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
        }

    }

    /** Checks for taint sinks of OPEN DATASET statements. */
    /*
     * Parameters FILTER have to be checked separately due to have a grammar of: OPEN DATASET FILTER
     *  filter .
     */
    private static void checkForOpenDatasetFilterSink(MethodTaintGraphGenerationAnalysisState state,
                                                      TokenElementInfo element,
                                                      PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                      StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // The check starts from the first OPEN DATASET in the statement.
        int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, OPEN, DATASET);

        if (openDataSetIndex != TokenStreamUtils.NOT_FOUND) {
            // FILTER is searched for starting at the OPEN token. Example: `OPEN DATASET lv_file
            // FOR OUTPUT FILTER lv_cmd.` finds FILTER, and lv_cmd is looked up as an OS_COMMAND
            // sink.
            int filterIdentifierIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, openDataSetIndex, FILTER);
            if (filterIdentifierIndex != TokenStreamUtils.NOT_FOUND) {
                // FILTER must be followed by a token that names the filter.
                if (tokens.size() > filterIdentifierIndex + 1) {
                    IToken identifierToken = tokens.get(filterIdentifierIndex + 1);

                    sinkRelations
                            .addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
                                    identifierToken.getText().toLowerCase().toLowerCase(),
                                    OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                                    ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
                }
            }
        }
    }

    /** Checks for potential taint sinks of OPEN DATASET statements. */
    private static void checkForOpenDatasetSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
                                                PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // The data set name is the token two after OPEN. In `OPEN DATASET lv_file FOR INPUT ...`
        // this is lv_file, which is looked up as a FILENAME sink.
        int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, OPEN, DATASET);
        if (openDataSetIndex != TokenStreamUtils.NOT_FOUND) {
            IToken identifierToken;
            identifierToken = tokens.get(openDataSetIndex + 2);
            sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(identifierToken.getText().toLowerCase(),
                    OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                    ETaintSinkType.FILENAME, element, offsetTransformer, rawLineOffsetConverter));
        }
    }

    /** Checks for taint sinks that may lead to directory traversal. */
    private static void checkForDirectoryTraversalSink(MethodTaintGraphGenerationAnalysisState state,
                                                       TokenElementInfo element,
                                                       PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                       StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // After the early size guard, token 2 exists whenever CALL FUNCTION matches.
        if (TokenStreamUtils.startsWith(tokens, CALL, FUNCTION)) {
            IToken functionNameToken = tokens.get(2);
            // Keys keep their quotes and are lower-case, so `'GUI_UPLOAD'` is lower-cased to
            // `'gui_upload'` before lookup.
            if (functionNameToken.getType() == ETokenType.CHARACTER_LITERAL && DIRECTORY_TRAVERSAL_FUNCTIONS
                    .containsKey(functionNameToken.getText().toLowerCase())) {

                // Exactly one formal parameter is passed, so at most one actual token comes back.
                Set<IToken> actuals = getActualsForExportingParameters(
                        Collections.singleton(
                                DIRECTORY_TRAVERSAL_FUNCTIONS.get(functionNameToken.getText().toLowerCase())),
                        tokens);

                // With a single formal parameter, findAny returns that one actual. It is reported
                // with the OPEN DATASET description as a FILENAME sink.
                if (!actuals.isEmpty()) {
                    sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
                            actuals.stream().findAny().get().getText().toLowerCase(),
                            OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                            ETaintSinkType.FILENAME, element, offsetTransformer, rawLineOffsetConverter));
                }
            }
        }
    }

    /** Checks for taint sinks in calls to the frontend services. */
    private static void checkForGuiFrontendServices(MethodTaintGraphGenerationAnalysisState state,
                                                    TokenElementInfo element,
                                                    PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
                                                    StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // Matches statements starting `cl_gui_frontend_services =>`, so the method name is
        // expected at index 2.
        if (TokenStreamTextUtils.hasSequence(tokens, 0, CL_GUI_FRONTEND_SERVICES_CLASSNAME, "=>")) {
            IToken functionNameToken = tokens.get(2);

            // The method name is lower-cased to match the table keys. Other methods of the class
            // are ignored.
            if (CL_GUI_FRONTEND_SERVICES_FUNCTIONS.containsKey(functionNameToken.getText().toLowerCase())) {
                // file_copy passes both source and destination, so up to two actuals can come
                // back.
                Set<IToken> actuals = getActualsForExportingParameters(
                        CL_GUI_FRONTEND_SERVICES_FUNCTIONS.get(functionNameToken.getText().toLowerCase()),
                        tokens);

                // Each actual found becomes its own FILENAME sink.
                for (IToken actual : actuals) {
                    sinkRelations
                            .addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(actual.getText().toLowerCase(),
                                    OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens,
                                    ETaintSinkType.FILENAME, element, offsetTransformer, rawLineOffsetConverter));
                }
            }
        }
    }

    /** Checks for taint sinks in cursors. */
    private static void checkForOpenCursorSink(MethodTaintGraphGenerationAnalysisState state,
                                               TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
                                               List<IToken> tokens, StringOffsetTransformer offsetTransformer,
                                               LineOffsetConverter rawLineOffsetConverter) {
        // The cursor name is skipped by starting the FROM search at index 3.
        if (TokenStreamUtils.startsWith(tokens, OPEN, CURSOR)) {
            // OPEN CURSOR <cursor> FROM [DYNAMIC | STATIC](<var_/dbtab_name>).
            int fromIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 3, FROM, LPAREN);
            // FROM must be directly followed by `(`. Example: `OPEN CURSOR c FROM ( lv_tab )`
            // gives FROM at 3, lv_tab at 5 and `)` at 6, so more than 6 tokens are needed.
            if (fromIndex != TokenStreamUtils.NOT_FOUND && tokens.size() > fromIndex + 3) {
                // Only a single identifier inside the parentheses is taken. It is reported as an
                // SQL_INJECTION sink.
                if (tokens.get(fromIndex + 3).getType() == RPAREN) {
                    sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
                            tokens.get(fromIndex + 2).getText().toLowerCase(), OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state,
                            tokens, ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));

                }
            }
        }
    }

    /**
     * Returns all actual parameters which are passed to the given set of exporting parameters. The
     * returned tokens are the single tokens of the actual parameters (at most one per exporting
     * parameter).
     */
    private static Set<IToken> getActualsForExportingParameters(Set<String> formalParameterNames,
                                                                List<IToken> tokens) {
        // Statements that AbapMethodCallRecognizer cannot parse as a call give no actuals.
        Optional<AbapMethodCallRecognizer.MethodCallInfo> callInfo = AbapMethodCallRecognizer.parse(tokens);
        if (!callInfo.isPresent()) {
            return Collections.emptySet();
        }

        Set<IToken> actualParameters = new HashSet<>();
        for (String formalParameterName : formalParameterNames) {
            // The parsed call maps each formal parameter name to the text of its actual.
            String actualParameterName = callInfo.get().getNamedParameters().get(formalParameterName);
            // The actual is located as the first token in the whole statement with that text,
            // which may be an earlier occurrence than the one after the parameter name.
            int indexOfActual = TokenStreamTextUtils.findFirst(tokens, actualParameterName);
            if (indexOfActual != TokenStreamTextUtils.NOT_FOUND) {
                // Collecting into a set means two formals bound to the same first token yield that
                // token once.
                actualParameters.add(tokens.get(indexOfActual));
            }
        }

        return actualParameters;
    }
}
