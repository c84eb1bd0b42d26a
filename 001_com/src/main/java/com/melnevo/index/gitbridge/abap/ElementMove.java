package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Represents a move operation for an {@link UniqueAbapElementName}. */
public class ElementMove {

	/** The element that is moved. */
	private final UniqueAbapElementName element;

	/** The path to which the element is moved. */
	private final String newPackagePath;

	/** Constructor. */
	public ElementMove(UniqueAbapElementName element, String newPackagePath) {
		this.element = element;

		// Backslashes become the uniform separator and a trailing separator is forced, so
		// buildDestinationPath can append the element path directly, e.g. "src\pkg" becomes
		// "src/pkg/".
		newPackagePath = FileSystemUtils.normalizeSeparators(newPackagePath);
		if (!newPackagePath.endsWith(UniformPathUtils.SEPARATOR)) {
			newPackagePath += UniformPathUtils.SEPARATOR;
		}
		this.newPackagePath = newPackagePath;
	}

	/** Element that is moved. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/**
	 * Given the source path, this method computes the new element path (i.e.
	 * includes the full package path). If the source path does not point to
	 * this element, an exception is thrown.
	 */
	public String buildDestinationPath(String sourcePath) throws GitBridgeException {
		ParsedAbapElementPath parsedSourcePath = AbapGitImporterUtils.buildParsedAbapElementPath(sourcePath);
		checkElementPath(parsedSourcePath);
		// Only the element part of the source path is kept; its old package prefix is replaced by
		// the new package path.
		return newPackagePath + parsedSourcePath.getElementPath();
	}

	/** Ensure that the given path points to the element that is moved. */
	private void checkElementPath(ParsedAbapElementPath path) throws GitBridgeException {
		UniqueAbapElementName pathElement = path.getElementName();

		// equality case
		if (pathElement.equals(element)) {
			return;
		}

		// allow for the top level function group elements (as they are not
		// represented by an EAbapObjectType alone)
		EAbapObjectType pathElementType = pathElement.getObjectType();
		EAbapObjectType moveElementType = element.getObjectType();

		// When names differ, a path inside a function group, class or interface still matches if
		// its group or class name equals this element's object name; only same-typed pairs get
		// this leniency.
		if (pathElementType == moveElementType) {
			if (pathElementType == EAbapObjectType.FUGR && path.getFunctionGroup().equals(element.getObjectName())) {
				return;
			} else if ((pathElementType == EAbapObjectType.CLAS || pathElementType == EAbapObjectType.INTF)
					&& path.getClassName().equals(element.getObjectName())) {
				return;
			}

		}

		// Any other mismatch aborts the move instead of writing the element to a wrong
		// destination.
		throw new GitBridgeException(path + " does not point to an ABAP element with name " + element);
	}
}
