/*
 * Keeps a per-view CSS selector string made of space-separated tokens. filterCssAttributes splits
 * a token string, drops duplicates and orders the tokens as plain ones first, then "." class
 * tokens, then "#" id tokens. addCssSelector merges new tokens into the string already stored on a
 * View's tag and runs the merged result through that filter.
 */
package co.midalor.sdk.ui.xmlscene;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RaveXMLSceneUtils {

	// View tag key under which the CSS selector string is stored
	private static final int CSS_SELECTOR_TAG_KEY = 2143637929;

	/**
	 * Nulls sort last, "#" tokens after everything else and "." tokens after plain ones; for
	 * example "#a .b c" comes out as "c .b #a".
	 */
	private static Comparator<String> cssAttributesComparator = new Comparator<String>() {

		private String idPrefix = "#";
		private String classPrefix = ".";

		@Override
		public int compare(String s1, String s2) {
			if (s1 == null && s2 == null) {
				return 0;
			} else if (s1 == null) {
				return 1;
			} else if (s2 == null) {
				return -1;
			}
			// Id attributes sort last
			if (s1.startsWith(idPrefix) && !s2.startsWith(idPrefix)) {
				return 1;
			} else if (!s1.startsWith(idPrefix) && s2.startsWith(idPrefix)) {
				return -1;
			} else if (s1.startsWith(idPrefix) || s2.startsWith(idPrefix)) {
				return 0;
			}
			// Class attribute on second place
			if (s1.startsWith(classPrefix) && !s2.startsWith(classPrefix)) {
				return 1;
			} else if (!s1.startsWith(classPrefix) && s2.startsWith(classPrefix)) {
				return -1;
			}
			return 0;
		}
	};

	/**
	 * Null or empty input is returned unchanged.
	 */
	public static String filterCssAttributes(String attrs) {
		if (TextUtils.isEmpty(attrs)) {
			return attrs;
		}
		StringBuilder ret = new StringBuilder();

		// Split CSS attributes string to array
		String[] arr = attrs.trim().split(" ");

		// Remove duplicates
		Set<String> set = new HashSet<>(Arrays.asList(arr));

		// Sort CSS attributes
		List<String> list = new ArrayList<>(set);
		Collections.sort(list, cssAttributesComparator);

		// Build final CSS attributes string
		for (String elem : list) {
			ret.append(elem);
			ret.append(" ");
		}
		// The trim removes the trailing space added after the last token.
		return ret.toString().trim();
	}

	public static void addCssSelector(View view, String attr) {
        // Example: an existing tag ".x" plus attr "#y .x" becomes ".x #y .x", which filters to ".x
        // #y". If no String tag is stored yet, attr is stored as given, without filtering.
        Object o = view.getTag(CSS_SELECTOR_TAG_KEY);
        if (o instanceof String) {
			view.setTag(CSS_SELECTOR_TAG_KEY, filterCssAttributes(o + " " + attr));
        } else {
			view.setTag(CSS_SELECTOR_TAG_KEY, attr);
        }
	}
}
