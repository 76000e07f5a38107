// Stands in for the licensing library's licence checker and its server: it always answers "not licensed".
package com.a.a.a.a;

import android.content.Context;

public class LicenseClient {
	public static final int NOT_LICENSED = 561;

	/**
	 * The context is ignored here.
	 */
	public LicenseClient(Context context) {
	}

	/** Checks the licence and reports to callback; this stand-in always refuses. */
	public void a(LicenseCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
