// Stands in for the licensing library's checker callback (obfuscated in the app): the result of a licence check.
package com.a.a.a.a;

/**
 * Only the refusal result exists here; the licensing library's callback also reports allowed and
 * application-error results.
 */
public interface LicenseCallback {
	/** The licence server answered "not licensed" (reason 561). */
	void dontAllow(int reason);
}
