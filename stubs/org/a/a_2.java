// Stands in for the chart library's chart factory (obfuscated org.a.a, renamed a_2 by the decompiler).
package org.a;

import android.content.Context;

public class a_2 {
	/** A bar chart view of the dataset (bars side by side). */
	public static b_2 a(Context context, org.a.b.c dataset, org.a.c.d renderer, org.a.a.b.a type) {
		return new b_2(context, dataset, renderer, null);
	}

	/** A time chart view of the dataset; dateFormat formats the X-axis dates. */
	public static b_2 a(Context context, org.a.b.c dataset, org.a.c.d renderer, String dateFormat) {
		return new b_2(context, dataset, renderer, dateFormat);
	}
}
