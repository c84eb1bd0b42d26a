/*
 * Reads an LLVM compilation database, which is a JSON array of per-file compile commands, and
 * turns it into import infos for files found in the index. For each entry, arguments are taken
 * from the "arguments" array or, failing that, by tokenizing "command". Attached -I or /I flags
 * become include paths resolved against the entry's directory. Attached -D or /D flags become
 * macro definitions. The built result is held in one field until convertToImportInfos hands it
 * out.
 */
package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;

/**
 * Report Parser for files collected via LLVM's compilation database.
 */
public class CompilationDatabaseReportParser extends ReportParserBase {

    private ExternalAnalysisImportInfos result;

    @Override
    protected void resetState() {
        // The result stays null until a report is parsed, so convertToImportInfos returns null
        // before that.
        result = null;
    }

    @Override
    protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        try {
            CompileCommandJson[] compileCommands = JsonUtils.deserializeFromJsonWithNullCheck(report, CompileCommandJson[].class);
            // A fresh container is created per report, so a later report replaces the earlier
            // result rather than extending it.
            result = new ExternalAnalysisImportInfos();
            for (CompileCommandJson compileCommand : compileCommands) {
                // Entries whose file is not in the index give an empty Optional and are dropped.
                parseCommand(compileCommand).ifPresent(result::addInfo);
            }
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }
    }

    private Optional<ExternalAnalysisImportInfoCompilationCommand> parseCommand(CompileCommandJson compileCommand) throws ReportParserException, StorageException {
        // At least one form is required; when both are present, the arguments array wins and
        // command is ignored.
        if (compileCommand.command == null && compileCommand.arguments == null) {
            throw new ReportParserException(
                    "Both command and arguments are null for entry for file " + compileCommand.file
                            + ", which is not allowed!");
        }

        Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(compileCommand.file);
        if (!lookedUpPath.isPresent()) {
            LOGGER.warn("Obtained external results for a file that is not in the index: "
                    + compileCommand.file);
            return Optional.empty();
        }

        if (compileCommand.arguments == null) {
            compileCommand.arguments = splitCommand(compileCommand.command);
        }
        IncludePathDetail includePath = new IncludePathDetail();
        DefinitionsDetail definitions = new DefinitionsDetail();
        for (String argument : compileCommand.arguments) {
            // Only the attached form is read: substring(2) turns "-Iinclude" into "include".
            if (argument.startsWith("-I") || argument.startsWith("/I")) {
                includePath.addToPath(resolveIncludePath(argument.substring(2), compileCommand.directory));
            } else if (argument.startsWith("-D") || argument.startsWith("/D")) {
                String value = argument.substring(2);
                if (value.contains("=")) {
                    // The key is the name before the first '=' and the value is the whole text, so
                    // "-DTYPE=void*" stores key "TYPE" with value "TYPE=void*", while "-DDEBUG"
                    // uses "DEBUG" for both.
                    definitions.addDefinition(value.split("=", 2)[0], value);
                } else {
                    definitions.addDefinition(value, value);
                }
            }
        }
        return Optional.of(new ExternalAnalysisImportInfoCompilationCommand(lookedUpPath.get(),
                new CompilationCommand(includePath, definitions)));
    }

    private static String resolveIncludePath(String includePath, String absoluteBasePath) {
        // Paths that neither start with '/' nor match the drive-letter pattern are relative and
        // are joined onto the entry's directory, so "sub" with "/home/p/src" becomes
        // "/home/p/src/sub".
        if (!includePath.startsWith("/") && !UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(includePath).matches()) {
            return UniformPathUtils.cleanPath(UniformPathUtils.createSystemIndependentPath(absoluteBasePath + "/" + includePath));
        } else {
            return UniformPathUtils.cleanPath(UniformPathUtils.createSystemIndependentPath(includePath));
        }
    }

    /**
     * Shell-like tokenizer: whitespace ends a token, single or double quotes group text including
     * spaces and are themselves dropped, and a backslash copies the next character literally. For
     * example, cc -I"my dir" a\ b.c gives ["cc", "-Imy dir", "a b.c"].
     */
    @VisibleForTesting
    static String[] splitCommand(String command) {
        List<String> result = new ArrayList<>();
        StringBuilder currentPart = new StringBuilder();
        boolean inQuote = false;
        // This placeholder is never compared, because the value is only read while inQuote is
        // true, and opening a quote sets it first.
        char quoteClosingCharacter = '.';
        for (int i = 0; i < command.length(); i++) {
            char currentChar = command.charAt(i);
            // Escapes are checked before quotes, so a backslash-quote inside a quoted part adds a
            // quote character instead of closing it; a trailing backslash has no successor and is
            // kept as is.
            if (currentChar == '\\' && i + 1 < command.length()) {
                currentPart.append(command.charAt(i + 1));
                ++i;
            } else if (inQuote && currentChar == quoteClosingCharacter) {
                inQuote = false;
            } else if (inQuote) {
                currentPart.append(currentChar);
            } else if (currentChar == '"' || currentChar == '\'') {
                inQuote = true;
                quoteClosingCharacter = currentChar;
            } else if (Character.isWhitespace(currentChar)) {
                // Runs of whitespace yield no empty tokens; an empty quoted pair also adds
                // nothing.
                if (currentPart.length() > 0) {
                    result.add(currentPart.toString());
                }
                currentPart.setLength(0);
            } else {
                currentPart.append(currentChar);
            }
        }
        // The last token has no trailing whitespace to flush it, so it is added here.
        if (currentPart.length() > 0) {
            result.add(currentPart.toString());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    protected ExternalAnalysisImportInfos convertToImportInfos() {
        return result;
    }

    /**
     * Representation of a single entry in the compilation database (aka a single translation unit).
     * <pre>
     *     {@code
     *     [
     *         {
     *             "directory": "/home/user/project/src",
     *             "command": "/usr/bin/clang++ -I. -Isubfolder --define-macro=type=void* -std=c99 -c main.cpp",
     *             "file": "main.cpp"
     *         }
     *     ]
     *     }
     * </pre>
     */
    private static class CompileCommandJson {

        /**
         * This is the base directory for relative include paths.
         */
        @JsonProperty("directory")
        private String directory;

        @JsonProperty("file")
        private String file;

        /**
         * This may be null only when arguments is given; parseCommand rejects entries that lack
         * both.
         */
        @JsonProperty("command")
        @Nullable
        private String command;

        @JsonProperty("arguments")
        @Nullable
        private String[] arguments;

        @JsonProperty("output")
        @Nullable
        private String output;
    }
}
