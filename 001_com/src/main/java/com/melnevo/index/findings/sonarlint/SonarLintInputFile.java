package com.melnevo.index.findings.sonarlint;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.common.analysis.ClientInputFile;

/**
 * SonarLint input file to provide the relevant input and metadata for
 * analysis.
 */
class SonarLintInputFile implements ClientInputFile {

	/**
	 * Element for this particular file.
	 */
	private final TokenElementInfo element;

	/**
	 * Creates an input file.
	 */
	public SonarLintInputFile(TokenElementInfo element) {
		this.element = element;
	}

	/** {@inheritDoc} */
	public String getPath() {
		return element.getUniformPath();
	}

	/** {@inheritDoc} */
	public boolean isTest() {
		// Test status comes only from the presence of a PartOfTestCodeDetail on the element.
		return element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	/** {@inheritDoc} */
	public Charset getCharset() {
		// Must agree with the byte encoding used in inputStream, or SonarLint would decode the
		// text wrongly.
		return Charsets.UTF_8;
	}

	/** {@inheritDoc} */
	public <G> G getClientObject() {
		// No client object is attached; callers must not rely on one.
		return null;
	}

	/** {@inheritDoc} */
	public InputStream inputStream() {
		return new ByteArrayInputStream(StringUtils.stringToBytes(element.getText()));
	}

	/** {@inheritDoc} */
	public String contents() {
		return element.getText();
	}

	@Override
	public String relativePath() {
		return element.getUniformPath();
	}

	/**
	 * Only spaces are escaped; other characters invalid in a URI would make URI.create throw
	 * IllegalArgumentException.
	 */
	public URI uri() {
		// Spaces are escaped manually so that the path forms a valid URI.
		return URI.create(element.getUniformPath().replace(" ", "%20"));
	}
}
