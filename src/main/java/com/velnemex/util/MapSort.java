/*
 * Returns a new insertion-ordered map with entries from highest to lowest value: {a=1, b=3, c=2}
 * becomes b=3, c=2, a=1.
 */
package com.velnemex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders a map by its values, highest first.
 */
public class MapSort {

	public <K> Map<K, Integer> sortByComparator(Map<K, Integer> unsortedMap) {
		List<Map.Entry<K, Integer>> entries = new ArrayList<Map.Entry<K, Integer>>(unsortedMap.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, Integer>>() {
			@Override
			public int compare(Map.Entry<K, Integer> lhs, Map.Entry<K, Integer> rhs) {
				// Putting rhs first gives descending order; the sort is stable, so equal values
				// keep the input map's order.
				return rhs.getValue().compareTo(lhs.getValue());
			}
		});
		Map<K, Integer> sorted = new LinkedHashMap<K, Integer>();
		for (Map.Entry<K, Integer> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
