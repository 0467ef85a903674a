/*
 * Checks the category comparators and RandomComparator with java.util sorting. Categories are
 * built from small XML snippets through Category.newInstance, one per child element of the root.
 * Alphabetical order compares descriptions case-sensitively, popular order puts the most downloads
 * first, and the random comparator must give one consistent order over a whole sort.
 */
package com.melberen.wallpapershd.comparators;

import static org.junit.Assert.*;

import com.melberen.wallpapershd.logic.Category;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

	private static List<Category> categories(String xml) throws Exception {
		// The snippets have no whitespace between elements, so every child node is a category
		// element. Any null from newInstance is kept in the list as well.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
		List<Category> list = new ArrayList<Category>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(Category.newInstance(nodes.item(i)));
		}
		return list;
	}

	private static String names(List<Category> list) {
		StringBuilder names = new StringBuilder();
		for (Category c : list) {
			names.append(c.getDescription()).append(' ');
		}
		// trim drops the space left after the last name. An empty list gives "".
		return names.toString().trim();
	}

	@Test
	public void alphabeticalIsCaseSensitiveAndPopularPutsMostDownloadsFirst() throws Exception {
		List<Category> list = categories("<categories><category id=\"1\" parent=\"1\" description=\"space\" numdownloads=\"10\"/>"
				+ "<category id=\"2\" parent=\"1\" description=\"Sea\" numdownloads=\"300\"/>"
				+ "<category id=\"3\" parent=\"1\" description=\"Abstract\" numdownloads=\"20\"/></categories>");
		Collections.sort(list, new CategoriesAlphabeticalComparator());
		// Uppercase letters sort before lowercase ones in String order ('S' is 83, 's' is 115), so
		// "space" comes after both "Abstract" and "Sea".
		assertEquals("Abstract Sea space", names(list));
		Collections.sort(list, new CategoriesPopularComparator());
		// Downloads of 300, 20 and 10 give the descending order Sea, Abstract, space.
		assertEquals("Sea Abstract space", names(list));
		// An id that is not a number makes newInstance return null instead of a category.
		assertNull(categories("<c><category id=\"x\" parent=\"1\" description=\"A\" numdownloads=\"1\"/></c>").get(0));
	}

	@Test
	public void randomOrderKeepsEveryValueAndAgreesWithItself() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 1; i <= 100; i++) {
			list.add(i);
		}
		List<Integer> ascending = new ArrayList<Integer>(list);
		RandomComparator random = new RandomComparator();
		Collections.sort(list, random);
		assertEquals(100, new HashSet<Integer>(list).size());
		// Sorting 100 values back into ascending order by chance has odds of 1 in 100 factorial.
		assertNotEquals(ascending, list);
		// Each neighbouring pair must compare below zero when asked again after the sort. This
		// shows the comparator answers the same way every time for the same pair.
		for (int i = 0; i + 1 < list.size(); i++) {
			assertTrue(random.compare(list.get(i), list.get(i + 1)) < 0);
		}
	}
}
