package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;

/** Modifies an ABAP work tree according to the contents of ZIP files. */
public class AbapWorkTreeManager {

    /**
     * Map that tracks the locations of ABAP elements in the work tree. Used to resolve moves in processing one ZIP
     * file.
     * <p>
     * Key: Element name. Value: Work tree path.
     */
    private final Map<UniqueAbapElementName, String> workTreeMap = new HashMap<>();

    /**
     * Manipulates the underlying ZIP representation of this work tree.
     */
    private final ZipToGitImporter zipImporter;

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Initialize the work tree manager with the importer that represents a work tree.
     */
    public AbapWorkTreeManager(ZipToGitImporter zipImporter) throws GitBridgeException {
        this.zipImporter = zipImporter;
        // Loads the full work tree at construction, so a duplicate element location fails here.
        updateWorkTreeMap(null);
    }

    /**
     * Load the state of the work tree into `workTreeMap` for the given sub-path. If subPath is null, the entire work
     * tree is loaded.
     */
    private void updateWorkTreeMap(String subPath) throws GitBridgeException {
        // Only ".abap" files are tracked; Code Inspector companion files never enter the map.
        String pattern = "**.abap";
        if (subPath == null) {
            // A full reload starts from scratch; a partial reload only overwrites entries below
            // subPath and leaves stale ones elsewhere.
            workTreeMap.clear();
        } else {
            pattern = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(subPath, pattern));
        }

        for (String path : zipImporter.findPathsInWorkTree(pattern)) {
            UniqueAbapElementName name = AbapUtils.createElementNameFromPath(path);
            if (subPath == null && workTreeMap.containsKey(name)) {
                // duplicates are only checked when loading the entire work tree
                throw new GitBridgeException(
                        "Multiple locations in work tree for " + name + ": " + path + " , " + workTreeMap.get(name));
            }
            // On a partial reload a duplicate silently replaces the earlier path.
            workTreeMap.put(name, path);
        }
    }

    /** Copy the contents of a ZIP file into the work tree. */
    public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zip) throws GitBridgeException {
        List<String> pathsOfModifiedElements = zipImporter.extractZipToWorkTree(zip,
                AbapGitImporterUtils.ABAP_SOURCES_PREFIX);

        List<String> movedFilesToDelte = new ArrayList<>();
        for (String path : pathsOfModifiedElements) {
            UniqueAbapElementName element = AbapUtils.createElementNameFromPath(path);
            // The map still holds the pre-extraction location here, which is what allows
            // unrecorded moves to be detected.
            String oldPath = workTreeMap.get(element);

            // If the old path differs from the new path, the element was moved without a record in "moved.xml". In
            // this case the file at the old location is deleted.
            if (oldPath != null && !oldPath.equals(path)) {
                movedFilesToDelte.add(oldPath);
                LOGGER.warn("Moved " + element + " from '" + oldPath + "' to new location at '" + path
                        + ", but no move was recored in " + AbapGitImporterUtils.MOVED_ELEMENTS_XML_FILE + ".");
            }
            workTreeMap.put(element, path);
        }
        // Old files are deleted only after every new path is recorded, so the map already points
        // to the new locations.
        delete(movedFilesToDelte, "move");

        return pathsOfModifiedElements;
    }

    /** Turns the given list of {@link UniqueAbapElementName}s to work tree paths. */
    public List<String> getWorkTreePaths(List<UniqueAbapElementName> elements) {
        List<String> paths = new ArrayList<>();
        for (UniqueAbapElementName element : elements) {
            String path = workTreeMap.get(element);
            if (path == null) {
                LOGGER.warn("ABAP element " + element + " not found in worktree, ignored.");
                continue;
            }
            paths.add(path);
        }
        return paths;
    }

    /** Remove deleted elements from the work tree. */
    public boolean removeElementsFromWorkTree(List<UniqueAbapElementName> elementsToDelete) throws GitBridgeException {
        List<String> filesToDelete = new ArrayList<>();
        for (UniqueAbapElementName elementToDelete : elementsToDelete) {
            // A table missing from the map is looked up as STRU with the same name, because a
            // table may be stored as a structure.
            if (elementToDelete.getObjectType() == EAbapObjectType.TABL && !workTreeMap.containsKey(elementToDelete)) {
                // a table that is not in the work tree may be stored as a structure
                elementToDelete = new UniqueAbapElementName(elementToDelete.getObjectName(), EAbapObjectType.STRU);
            }
            String file = workTreeMap.remove(elementToDelete);
            if (file != null) {
                filesToDelete.add(file);
            } else {
                LOGGER.warn("Element " + elementToDelete + ", which should be deleted, was not found in the work tree."
                        + " Melnevo repository may be out of sync with ABAP repository."
                        + " Synchronize by performing a full export.");
            }
        }
        // Returns whether at least one ABAP file was actually deleted.
        return delete(filesToDelete, "delete");
    }

    /**
     * Move an ABAP element within the work tree.
     *
     * @param element
     *            the element which was moved
     * @throws GitBridgeException
     *             if the move fails
     */
    public void moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
        String sourcePath = workTreeMap.get(element);
        // a TABL may have been changed to a STRU and vice versa
        if (element.getObjectType() == EAbapObjectType.TABL && sourcePath == null) {
            // Same TABL/STRU fallback as for deletion, but the new location is stored under the
            // TABL key.
            sourcePath = workTreeMap.get(new UniqueAbapElementName(element.getObjectName(), EAbapObjectType.STRU));
        }
        // The element is not in the work tree, so there is nothing to move
        if (sourcePath == null) {
            return;
        }

        String destinationPath = move.buildDestinationPath(sourcePath);
        move(sourcePath, destinationPath);
        // When the STRU fallback was used, the old STRU key is left unchanged in the map.
        workTreeMap.put(element, destinationPath);
    }

    /**
     * Move a path in the work tree and update the element map for the destination path.
     */
    public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
        if (zipImporter.isFile(sourcePath)) {
            move(sourcePath, destinationPath);
        } else {
            // A directory move does not carry Code Inspector files separately; the rescan below
            // picks up the moved elements.
            zipImporter.move(sourcePath, destinationPath, false);
        }

        // Only paths below the destination are rescanned, so map entries for the old source paths
        // remain.
        updateWorkTreeMap(destinationPath);
    }

    /**
     * Initialize the element map based on the files currently in the work tree. This should be done after the contents
     * of the work tree have been replaced in any other way, e.g. by importing another work tree.
     */
    public void reset() throws GitBridgeException {
        updateWorkTreeMap(null);
    }

    /** Return all elements in the work tree that are included by the given filter. */
    public Set<UniqueAbapElementName> getElementsFromWorkTree(IWorkTreeFilter filter) throws GitBridgeException {
        Set<UniqueAbapElementName> includes = new HashSet<>();
        for (Map.Entry<UniqueAbapElementName, String> workTreeEntry : workTreeMap.entrySet()) {
            UniqueAbapElementName element = workTreeEntry.getKey();

            String path = workTreeEntry.getValue();
            if (filter.isIncluded(element, path)) {
                includes.add(element);
            }
        }
        return includes;
    }

    /**
     * Deletes the files for the given ABAP elements from the work tree (must be worktree paths of ABAP elements, e.g.
     * ending in .abap). Returns whether at least one ABAP file was deleted.
     */
    private boolean delete(List<String> abapFileNames, String operationForLogMessage) throws GitBridgeException {
        // Code Inspector files are deleted together with the corresponding ABAP files
        List<String> undeletedAbapFiles = zipImporter.delete(abapFileNames, false);
        // Failed ABAP deletions are only logged; the boolean result reports them through the size
        // comparison.
        if (!undeletedAbapFiles.isEmpty()) {
            LOGGER.error(
                    "Could not delete file " + undeletedAbapFiles + " during " + operationForLogMessage + " operation");
        }

        List<String> sciFilesToDelete = new ArrayList<>();
        for (String abapFileName : abapFileNames) {
            sciFilesToDelete.add(CodeInspectorGitUtils.buildCodeInspectorFileName(abapFileName));
        }
        try {
            // Code Inspector files are optional, so their deletion is tolerant (true) and errors
            // do not abort the operation.
            List<String> undeleteSciFiles = zipImporter.delete(sciFilesToDelete, true);
            if (!undeleteSciFiles.isEmpty()) {
                LOGGER.warn("Code Inspector Files " + undeleteSciFiles
                        + " could not be deleted, as no such files exist.");
            }
        } catch (GitBridgeException e) {
            LOGGER.error("Error when deleting Code Inspector files", e);
        }

        // True if fewer files failed than were requested, i.e. at least one ABAP file is gone.
        return abapFileNames.size() > undeletedAbapFiles.size();
    }

    /**
     * Move an ABAP source file and its Code Inspector file within the work tree.
     *
     * @param sourceAbapFileName
     *            source path, including trailing `.abap`
     * @throws GitBridgeException
     *             if the ABAP file cannot be moved
     */
    private void move(String sourceAbapFileName, String targetAbapFileName) throws GitBridgeException {
        zipImporter.move(sourceAbapFileName, targetAbapFileName, false);
        String sourceSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(sourceAbapFileName);
        String targetSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(targetAbapFileName);
        try {
            // A missing or failing Code Inspector file is logged but never fails the move of the
            // ABAP file.
            zipImporter.move(sourceSciFileName, targetSciFileName, true);
        } catch (GitBridgeException e) {
            LOGGER.error("Error when move Code Inspector file " + sourceSciFileName + " to " + targetSciFileName, e);
        }
    }
}
