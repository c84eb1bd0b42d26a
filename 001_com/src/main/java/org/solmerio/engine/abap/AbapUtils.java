package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Utility methods for ABAP code and the data of ABAP systems. */
public class AbapUtils {

	/** The encoding of ABAP sources in exports. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** The encoding of the entry names in the zip files of ABAP exports. */
	public static final String ABAP_ZIP_ENCODING = StandardCharsets.UTF_8.name();

	/** The ABAP representation of true. */
	private static final char ABAP_TRUE = 'X';

	/** The ABAP representation of false. */
	private static final char ABAP_FALSE = ' ';

	/** Returns whether the ABAP boolean (a character, "X" for true) is true. */
	public static boolean toBoolean(char abapBoolean) {
		return Character.toUpperCase(abapBoolean) == ABAP_TRUE;
	}

	/** Returns the ABAP boolean ("X" or " ") for the value. */
	public static char toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return ABAP_FALSE;
	}

	/** Returns the identifier in the form ABAP stores it: trimmed and in upper case. */
	public static String formatAbapIdentifier(String identifier) {
		return identifier.trim().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Returns the date given by an ABAP date ("yyyyMMdd") and time ("HHmmss") in the time zone of
	 * the system.
	 */
	public static Date buildUpdateDate(String date, String time, TimeZone timeZone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		format.setLenient(false);
		format.setTimeZone(timeZone);
		return format.parse(date + time);
	}
}
