/*
 * Stand-in (stubs/): ParseAnalytics del SDK de Parse; sin servidor, no registra nada.
 */
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
	}
}
