package com.melnevo.index.migration.finding;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * For two given values of type {@link EFindingEnablement}, a negative value is returned if the left one has lower
 * priority (e.g., {@link EFindingEnablement#OFF} is always lower priority than {@link EFindingEnablement#RED}).
 */
public class EnablementPriorityComparator implements Comparator<EFindingEnablement> {

	public static final EnablementPriorityComparator INSTANCE = new EnablementPriorityComparator();
	/**
	 * Only read after the static block fills it, so the unsynchronized HashMap is shared
	 * read-only.
	 */
	private static final Map<EFindingEnablement, Integer> PRIORITIES = new HashMap<>();
	static {
		PRIORITIES.put(EFindingEnablement.OFF, 0);
		PRIORITIES.put(EFindingEnablement.AUTO, 1);
		PRIORITIES.put(EFindingEnablement.YELLOW, 2);
		PRIORITIES.put(EFindingEnablement.RED, 3);
	}

	@Override
	public int compare(EFindingEnablement e1, EFindingEnablement e2) {
		// Every enablement must have an entry in PRIORITIES; an unmapped or null value makes get
		// return null and unboxing throws. The subtraction cannot overflow because priorities only
		// range from 0 to 3, e.g. RED vs OFF gives 3.
		return PRIORITIES.get(e1) - PRIORITIES.get(e2);
	}
}
