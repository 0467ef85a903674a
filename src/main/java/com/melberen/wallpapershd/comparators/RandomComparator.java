package com.melberen.wallpapershd.comparators;

import java.util.Comparator;

public class RandomComparator implements Comparator<Integer> {

	@Override
	public int compare(Integer first, Integer second) {
		// Only the same Integer reference compares equal.
		if (first == second) {
			return 0;
		}
		double rand = Math.random();
		// Returns 1 about 45% of the time and -1 about 55%, so each call can give a different
		// order.
		if (rand >= 0.55) {
			return 1;
		} else {
			return -1;
		}
	}
}
