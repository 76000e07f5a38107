// Stands in for the chart library's multi-series dataset (obfuscated org.a.b.c).
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class c {
	public final List<b> series = new ArrayList<b>();

	public void a(b s) {
		series.add(s);
	}
}
