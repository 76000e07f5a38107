// Stands in for AChartEngine's point style enum (org.achartengine.chart.PointStyle).
package org.achartengine.chart;

/**
 * Only CIRCLE here; AChartEngine also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
 */
public enum PointStyle { CIRCLE }
