package com.allezo.xml.cursor;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Compares cursors by their node serial ids.
 */
public class CursorComparator implements Comparator {
	/**
	 * Sorts the specified array of cursors from position 0 to array's length-1.
	 * @param cursors an array of XmlCursor objects. 
	 */
	public static void sort(XmlCursor[] cursors) {
		sort(cursors, cursors.length);
	}
	
	/**
	 * Sorts the first n cursors of the specified array of cursors.
	 * 
	 * @param cursors an array of XmlCursor objects. 
	 */
	public static void sort(XmlCursor[] cursors, int n) {
		// n is an exclusive end index, so elements 0..n-1 are sorted. If n exceeds the array
		// length, an exception is thrown.
		Arrays.sort(cursors, 0, n, INSTANCE); 
	}
	
	/**
	 * Compares its two cursors for order by their node serial ids. Returns a negative 
	 * integer, zero, or a positive integer as the first argument is less than, 
	 * equal to, or greater than the second.
	 * @param cursor1 the first cursor to be compared. 
	 * @param cursor2 the second cursor to be compared.
	 * @return a negative integer, zero, or a positive integer as the
	 *		   first argument is less than, equal to, or greater than the
	 *		   second. 
	 * @throws ClassCastException the arguments' types prevent them from
	 * 		   being compared by this Comparator.
	 */
	public int compare(Object cursor1, Object cursor2) {
		return compareCursors((XmlCursor)cursor1,(XmlCursor)cursor2);
	}
	
	/**
	 * Compares two cursor for order
	 * @param cursor1
	 * @param cursor2
	 * @return a negative integer, zero, or a positive integer as the
	 *		   first argument is less than, equal to, or greater than the
	 *		   second. 
	 */
	public static int compareCursors(XmlCursor cursor1, XmlCursor cursor2) {
		// The sign of the difference gives the order. It is correct only while the ids differ by
		// less than Integer.MAX_VALUE, as they do for non-negative ids.
		return (cursor1.getNodeSerialId()-cursor2.getNodeSerialId());
	}
	
	
	/**
	 * The comparator keeps no state, so one shared instance serves every sort.
	 */
	public final static CursorComparator INSTANCE=new CursorComparator();
}
