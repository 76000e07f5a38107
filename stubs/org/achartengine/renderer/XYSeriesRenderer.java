// Stands in for AChartEngine's line series renderer (org.achartengine.renderer.XYSeriesRenderer): point style and line width.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	/**
	 * Null by default here; AChartEngine defaults to POINT.
	 */
	public PointStyle pointStyle;
	public boolean fillPoints;
	public float lineWidth = 1f;

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}
}
