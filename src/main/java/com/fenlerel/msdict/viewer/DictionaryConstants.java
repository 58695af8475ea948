/*
 * Holds the base URL prefix list for dictionary resources as one shared constant array.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryConstants {
	public static final String baseUrls[] = {
            "http://www.vendor.example/dictionaries/",
    };
}
