package com.valrorio.appviewer.utils;

import java.util.Collection;
import java.util.Iterator;

public class Strings extends com.valrorio.meridian.internal.util.Strings {
  private static final String EMPTY = "";

  /**
   * <p>Joins the elements of the provided {@code Collection} into
   * a single String containing the provided elements.</p>
   * 
   * <p>No delimiter is added before or after the list. A
   * {@code null} separator is the same as an empty String.
   * Null objects or empty strings within the array are represented by
   * empty strings.</p>
   * 
   * <pre>
   * Strings.join(["a", "b", "c"], "--")      = "a--b--c"
   * Strings.join([null, "", "a"], ";")  = ";;a"
   * </pre>
   * 
   * @param collection  the {@code Collection} of values to join together, may be null
   * @param separator  the separator to use
   * @return the joined String, {@code ""} if null collection input
   */
  public static String join(Collection<?> collection, String separator) {
      return collection == null ? EMPTY : join(collection.iterator(), separator);
  }

  /**
   * <p>Joins the elements of the provided {@code Iterator} into
   * a single String containing the provided elements.</p>
   * 
   * <p> No delimiter is added before or after the list.
   * Null objects or empty strings within the array are represented by
   * empty strings.</p>
   * 
   * <pre>
   * Strings.join(["a", "b", "c"].iterator(), "--")  = "a--b--c"
   * Strings.join([null, "", "a"].iterator(), ";")   = ";;a"
   * </pre>
   * 
   * @param iterator  the {@code Iterator} of values to join together, may be null
   * @param separator  the separator to use, null uses empty
   * @return the joined String, {@code ""} if null iterator input
   */
  public static String join(Iterator<?> iterator, String separator) {

      // handle null, zero and one elements before building a buffer
      if (iterator == null) {
          return EMPTY;
      }
      if (!iterator.hasNext()) {
          return EMPTY;
      }
      Object first = iterator.next();
      if (!iterator.hasNext()) {
          // A single element is returned without a buffer; null becomes "".
          return first == null ? "" : first.toString();
      }

      // two or more elements
      StringBuilder buf = new StringBuilder(256); // Java default is 16, probably too small
      if (first != null) {
          buf.append(first);
      }

      while (iterator.hasNext()) {
        // A null separator joins elements directly.
        if (separator != null) {
          buf.append(separator);
        }
        Object obj = iterator.next();
        if (obj != null) {
          buf.append(obj);
        }
      }
      return buf.toString();
  }
  
  /**
	 * Joins the elements of the provided array together using the provided
	 * separator.
	 * 
	 * @see {@link android.text.TextUtils#join(CharSequence, Object[])}.
	 * 
	 * @param toJoin
	 *            the elements to join.
	 * @param separator
	 *            the string to place between each element being joined.
	 * @return a string containing the joined array elements.
	 */
	public static String join(String[] toJoin, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean firstTime = true;
		// Null elements are appended as "null", unlike the other join overloads.
		for (String n : toJoin) {
			if (firstTime)
				firstTime = false;
			else
				sb.append(separator);

			sb.append(n);
		}

		return sb.toString();
	}
}
