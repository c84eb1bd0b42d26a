package com.melnevo.index.simulink.tracing;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper methods for tracing generated code back to its Simulink model.
 */
public class SimulinkGeneratorTracingUtils {

    /**
     * Captures the text after the colon up to the end of the line, excluding trailing whitespace and a
     * closing comment terminator.
     */
    private static final Pattern MODEL_NAME_LINE_PATTERN = Pattern.compile(
            "Simulink model\\s*:\\s*(.+?)\\s*(?:\\*/.*)?$", Pattern.MULTILINE);
    private static final String GENERATED_FILE_ENDING = "_MemMap.h";

    /** Extracts a possible model name from a source file (and model name segments in comments). */
    public static Optional<String> extractModelName(TokenElementInfo codeElement) {
        // Files with this ending take their model name from the file name, e.g. "Foo_MemMap.h"
        // yields "Foo", without reading comments.
        if (codeElement.getUniformPath().endsWith(GENERATED_FILE_ENDING)) {
            String elementName = UniformPathUtils.getElementName(codeElement.getUniformPath());
            String modelName = StringUtils.stripSuffix(elementName, GENERATED_FILE_ENDING);
            return Optional.of(modelName);
        }
        return getModelNameFromComments(codeElement.getTokens());
    }

    /** Extracts a possible model name from token elements (and comments within). */
    public static Optional<String> getModelNameFromComments(List<IToken> tokens) {
        // The first matching comment wins; later model name lines are ignored.
        for (IToken token : CommentUtils.getCommentTokens(tokens)) {
            Matcher matcher = MODEL_NAME_LINE_PATTERN.matcher(token.getText());
            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }
        }
        return Optional.empty();
    }

}
