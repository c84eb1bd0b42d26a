/*
 * Attaches navigation links from trace comments in generated C++ code to locations in the Simulink
 * model that produced the code. registerLinks exits early unless the file is C++ and the
 * abbreviation index exists. It then takes the model name from the file, opens the model info and
 * abbreviation indexes, and finds the model's uniform path by trying name variants. Finally it
 * hands a SimulinkTraceLinkResolver to mapCommentParts, which calls extractLink for each comment
 * part. extractLink matches the code link pattern, expands the reference through the abbreviation
 * index and resolves it against the model's base location.
 */
package com.melnevo.index.simulink.tracing;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * Code link provider that links trace comments in generated C/C++ code to the elements of the Simulink model.
 */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

    /** {@inheritDoc} */
    @Override
    public void registerLinks(FormattedTokenElementInfo targetInfo, SchemaAwareStorageSystem projectStorageSystem,
            HistoryAccessOption historyAccessOption) throws StorageException {
        // The abbreviation index is opened further down and is needed to expand trace references,
        // so projects without it get no links at all.
        if (targetInfo.getLanguage() != ELanguage.CPP
                || !projectStorageSystem.hasIndex("simulink-tracelink-abbr")) {
            return;
        }

        // Without a model name the file cannot be traced, for example a C++ file with no model
        // comment.
        Optional<String> modelName = SimulinkGeneratorTracingUtils.extractModelName(targetInfo);
        if (!modelName.isPresent()) {
            return;
        }

        SimulinkModelInfoIndex modelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class,
                historyAccessOption);
        TracelinkAbbreviationIndex tracelinkAbbreviationIndex = projectStorageSystem.openProjectIndex(
                TracelinkAbbreviationIndex.class, historyAccessOption);

        // Starts empty so that, if no variant produces a hit, the isEmpty check below ends the
        // method.
        List<String> uniformPaths = Collections.emptyList();
        // Try with all name variations
        for (String alternativeModelName : SimulinkModelInfoIndex.createAlternativeModelNames(modelName.get())) {
            // The first name variant with any uniform path wins, and later variants are not
            // queried.
            uniformPaths = modelInfoIndex.getUniformPathsForModelName(alternativeModelName);
            if (!uniformPaths.isEmpty()) {
                break;
            }
        }

        if (uniformPaths.isEmpty()) {
            return;
        }
        // Only the first matching model file is used when several share a name, and its path is
        // passed for both constructor arguments.
        ElementLocation baseLocation = new ElementLocation(uniformPaths.get(0), uniformPaths.get(0));

        targetInfo.mapCommentParts(
                new SimulinkTraceLinkResolver(modelName.get(), baseLocation, modelInfoIndex, tracelinkAbbreviationIndex));
    }

    /**
     * Holds the per-file context (model name, base location, indexes) so that extractLink only
     * needs the comment text.
     */
    private static class SimulinkTraceLinkResolver
            implements FormattedTokenElementInfo.ICommentPartLinker<StorageException> {

        private final String modelName;
        private final ElementLocation baseLocation;
        private final SimulinkModelInfoIndex modelInfoIndex;
        private final TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

        public SimulinkTraceLinkResolver(String modelName, ElementLocation baseLocation,
                SimulinkModelInfoIndex modelInfoIndex, TracelinkAbbreviationIndex tracelinkAbbreviationIndex) {
            this.modelName = modelName;
            this.baseLocation = baseLocation;
            this.modelInfoIndex = modelInfoIndex;
            this.tracelinkAbbreviationIndex = tracelinkAbbreviationIndex;
        }

        @Override
        public Optional<FormattedTokenElementInfo.CommentPartLink> extractLink(String commentContent)
                throws StorageException {
            Matcher matcher = SimulinkSourceFileMapper.CODE_LINK_PATTERN.matcher(commentContent);
            // Only the first match in a comment part becomes a link, and comment parts without a
            // match stay plain text.
            if (!matcher.find()) {
                return Optional.empty();
            }
            // Group 1 holds the raw trace reference, which may be abbreviated and is expanded
            // using the model name and the abbreviation index.
            Optional<String> resolved = SimulinkSourceFileMapper.resolveCodeLink(matcher.group(1), modelName,
                    tracelinkAbbreviationIndex);
            if (!resolved.isPresent()) {
                return Optional.empty();
            }
            // Resolved references are placed relative to the model's base location, using the
            // model info index.
            ElementLocation linkLocation = SimulinkSourceFileMapper.resolveElementLocation(resolved.get(),
                    baseLocation, modelInfoIndex);
            // The link covers exactly the characters of group 1 within the comment content, so the
            // surrounding comment text stays unlinked.
            return Optional.of(new FormattedTokenElementInfo.CommentPartLink(matcher.start(1), matcher.end(1),
                    linkLocation));
        }
    }
}
