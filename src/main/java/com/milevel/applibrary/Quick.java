package com.milevel.applibrary;

import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Small helpers shared by the screens
 */

public class Quick {

	public static void showSnackBar(View view, String message){
		showSnackBar(view, message, Snackbar.LENGTH_SHORT);
	}

	public static void showSnackBar(View view, String message, int duration){
		Snackbar.make(view, message, duration).show();
	}

	/**
	 * Returns an iterator over the same items in the comparator's order.
	 */
	public static <T> Iterator<T> sortIterator(Iterator<T> iterator, Comparator<? super T> comparator){
		// Reads the iterator to its end before sorting; an empty one gives an empty iterator.
		// Collections.sort is stable, so items that compare equal keep their arrival order.
		List<T> items = new ArrayList<>();
		while (iterator.hasNext()){
			items.add(iterator.next());
		}
		Collections.sort(items, comparator);
		return items.iterator();
	}
}
