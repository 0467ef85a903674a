/*
 * Orders categories by description with String.compareTo, so the order is case-sensitive and a
 * null description throws.
 */
package com.melberen.wallpapershd.comparators;

import com.melberen.wallpapershd.logic.Category;

import java.util.Comparator;

public class CategoriesAlphabeticalComparator implements Comparator<Category> {

	@Override
	public int compare(Category cat1, Category cat2) {
		return cat1.getDescription().compareTo(cat2.getDescription());
	}
}
