// Stand-in for the game framework's MarketSegment: the user attributes and the game's population.
package tau.tac.adx.report.adn;

import java.util.Arrays;
import java.util.Set;

public enum MarketSegment {
	MALE, FEMALE, YOUNG, OLD, LOW_INCOME, HIGH_INCOME;

	/** The game's population of 10,000 users: each group's attributes and its number of users. */
	private static final MarketSegment[][] GROUPS = {
		{ MALE, YOUNG, LOW_INCOME }, { MALE, YOUNG, HIGH_INCOME }, { MALE, OLD, LOW_INCOME }, { MALE, OLD, HIGH_INCOME },
		{ FEMALE, YOUNG, LOW_INCOME }, { FEMALE, YOUNG, HIGH_INCOME }, { FEMALE, OLD, LOW_INCOME }, { FEMALE, OLD, HIGH_INCOME } };
	private static final int[] GROUP_SIZES = { 1836, 517, 1795, 808, 1980, 256, 2401, 407 };

	/**
	 * The number of users whose attributes hold every segment in the set.
	 */
	public static Integer marketSegmentSize(Set<MarketSegment> segments) {
		int size = 0;
		for (int i = 0; i < GROUPS.length; i++) {
			if (Arrays.asList(GROUPS[i]).containsAll(segments)) {
				size += GROUP_SIZES[i];
			}
		}
		return size;
	}
}
