/*
 * Holds fixed build identifiers and a base URL string for this library.
 */
package com.welvatro.preload.lib;

public class LibVersion {
	public static final String stemUrl = "http://v1-p1.preload.example/stub/v10/";

	public static final String date = "";
	public static final String version = "20230509v26";
}
