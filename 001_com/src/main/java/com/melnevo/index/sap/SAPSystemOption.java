package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Option for SAP connection */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 500)
public class SAPSystemOption implements IOption {

	/** Serial version UID */
	@java.io.Serial
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "sap.system";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "SAP System Connection";

	/** The ID identifying the SAP system of this connection */
	@JsonProperty("sapSystemId")
	@OptionFieldDescription(description = "The ID of the SAP system")
	public String sapSystemId = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Every value is accepted, including a null or empty system ID, so any check on the ID has
		// to happen where the option is used.
		return null;
	}
}
