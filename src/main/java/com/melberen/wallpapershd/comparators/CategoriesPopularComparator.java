/*
 * Orders categories by download count, highest first, because the second argument's count is
 * compared against the first's.
 */
package com.melberen.wallpapershd.comparators;

import com.melberen.wallpapershd.logic.Category;

import java.util.Comparator;

public class CategoriesPopularComparator implements Comparator<Category> {

	@Override
	public int compare(Category cat1, Category cat2) {
		return ((Integer)cat2.getNumdownloads()).compareTo(cat1.getNumdownloads());
	}
}
