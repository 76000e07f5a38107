// Stands in for the chart library's bar chart (obfuscated org.a.a.b); only its type enum is used.
package org.a.a;

public final class b {
	/** Bar chart type: a = side by side (default), b = stacked. */
	public enum a { a, b }
}
