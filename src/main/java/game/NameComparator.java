/*
 * Sorts UnitInfo objects by memberId in String natural order, which is case-sensitive; any other
 * type throws ClassCastException.
 */
package game;

import java.util.Comparator;

/** Orders units by member id. */
public final class NameComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		UnitInfo a = (UnitInfo) first;
		UnitInfo b = (UnitInfo) second;
		return a.memberId.compareTo(b.memberId);
	}
}
