package com.melberen.wallpapershd.comparators;

import java.util.Comparator;
import java.util.HashMap;

public class RandomComparator implements Comparator<Integer> {

	private HashMap<Integer, Double> keys = new HashMap<Integer, Double>();

	@Override
	public int compare(Integer first, Integer second) {
		// Each value draws one random key the first time it is compared, so every call of one
		// comparator agrees and a sort gives a random order that it can keep to.
		if (!keys.containsKey(first)) {
			keys.put(first, Math.random());
		}
		if (!keys.containsKey(second)) {
			keys.put(second, Math.random());
		}
		return Double.compare(keys.get(first), keys.get(second));
	}
}
