/*
 * Extends the base naming check for C# so that an attribute or local variable also counts as a
 * constant, and is checked against the constant patterns, when its own start tokens include both
 * static and readonly.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Checks the naming conventions of C# code; static readonly attributes count as constants, too. */
public class CsNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public CsNamingConventionAnalyzer() {
		super(ELanguage.CS);
	}

	@Override
	protected boolean isConstant(ShallowEntity entity) {
		if (super.isConstant(entity)) {
			return true;
		}
		boolean isStatic = false;
		boolean isReadonly = false;
		for (IToken token : entity.ownStartTokens()) {
			isStatic |= token.getType() == ETokenType.STATIC;
			isReadonly |= token.getType() == ETokenType.READONLY;
		}
		// The flags are gathered over all start tokens, so modifier order does not matter;
		// readonly without static does not make a constant.
		return isStatic && isReadonly;
	}
}
