// Stands in for the chart library's line series renderer (obfuscated org.a.c.e): point style and line width.
package org.a.c;

public class e extends c {
	public org.a.a.e pointStyle;
	public boolean fillPoints;
	public float lineWidth = 1f;

	public void a(org.a.a.e style) {
		pointStyle = style;
	}

	public void b(boolean fill) {
		fillPoints = fill;
	}

	public void b(float width) {
		lineWidth = width;
	}
}
