package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Some slides require a lot of computation to be shown.
 * The data resulting from these computations is stored in subclasses of this class.
 */
@ExportToTypeScript
public class SlideRenderDataBase implements Serializable {

	/**
	 * Render data is serialized with its slide; changing this id breaks reading stored subclasses.
	 */
	private static final long serialVersionUID = 1L;

}
