// Stands in for AChartEngine's chart view (org.achartengine.GraphicalView): draws bars, or a line with points and date labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.TreeSet;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws no legend and handles no touch, so the chart can't be panned or zoomed, unlike
 * AChartEngine's view, which does both by default.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset data;
	private final XYMultipleSeriesRenderer r;
	private final String dateFormat;
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double x0, x1, y0, y1;
	private float left, top, right, bottom;

	/** dateFormat null draws bars, otherwise a time chart. */
	GraphicalView(Context context, XYMultipleSeriesDataset data, XYMultipleSeriesRenderer r, String dateFormat) {
		super(context);
		this.data = data;
		this.r = r;
		this.dateFormat = dateFormat;
	}

	private float sx(double x) {
		return (float) (left + (x - x0) * (right - left) / (x1 - x0));
	}

	private float sy(double y) {
		return (float) (bottom - (y - y0) * (bottom - top) / (y1 - y0));
	}

	private static String num(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
	}

	@Override
	protected void onDraw(Canvas cv) {
		TreeSet<Double> xs = new TreeSet<Double>();
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (TimeSeries s : data.series)
			for (double[] pt : s.points) {
				xs.add(pt[0]);
				minY = Math.min(minY, pt[1]);
				maxY = Math.max(maxY, pt[1]);
			}
		if (xs.isEmpty()) return;
		x0 = Double.isNaN(r.xMin) ? xs.first() : r.xMin;
		x1 = Double.isNaN(r.xMax) ? xs.last() : r.xMax;
		y0 = Double.isNaN(r.yMin) ? minY : r.yMin;
		y1 = Double.isNaN(r.yMax) ? maxY : r.yMax;
		if (x1 <= x0) { x0 -= 1; x1 += 1; }
		if (y1 <= y0) { y0 -= 1; y1 += 1; }
		if (r.marginsColor != 0) cv.drawColor(r.marginsColor);
		left = r.labelsSize * 4;
		top = r.titleSize * 2;
		right = getWidth() - r.labelsSize * 2;
		bottom = getHeight() - r.labelsSize * 2.5f;

		p.setColor(Color.GRAY);
		p.setStrokeWidth(1);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(r.titleSize);
		cv.drawText(r.title, getWidth() / 2f, r.titleSize * 1.3f, p);
		cv.drawLine(left, bottom, right, bottom, p);
		cv.drawLine(left, top, left, bottom, p);
		p.setTextSize(r.labelsSize);
		p.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= 4; i++) {
			double v = y0 + (y1 - y0) * i / 4;
			cv.drawText(num(v), left - 4, sy(v) + r.labelsSize / 3, p);
			if (r.showGrid) cv.drawLine(left, sy(v), right, sy(v), p);
		}

		// Bars of one x stand side by side from x to the right, in a slot as wide as the smallest x step.
		double slot = x1 - xs.last();
		Double prev = null;
		for (Double x : xs) {
			if (prev != null) slot = Math.min(slot, x - prev);
			prev = x;
		}
		float group = (float) (slot * (right - left) / (x1 - x0) / (1 + r.barSpacing));
		float bar = group / data.series.size();

		p.setTextAlign(Paint.Align.CENTER);
		if (!r.xLabels.isEmpty()) {
			for (int i = 0; i < r.xLabels.size(); i++)
				cv.drawText(r.xLabels.get(i), sx(r.xLabelAt.get(i)) + (dateFormat == null ? group / 2 : 0), bottom + r.labelsSize * 1.5f, p);
		} else if (dateFormat != null) {
			SimpleDateFormat f = new SimpleDateFormat(dateFormat);
			for (int i = 0; i <= 3; i++) {
				double x = x0 + (x1 - x0) * i / 3;
				p.setTextAlign(i == 0 ? Paint.Align.LEFT : i == 3 ? Paint.Align.RIGHT : Paint.Align.CENTER);
				cv.drawText(f.format((long) x), sx(x), bottom + r.labelsSize * 1.5f, p);
			}
		}

		for (int i = 0; i < data.series.size(); i++) {
			TimeSeries s = data.series.get(i);
			// A series without its own renderer gets a default one here, where AChartEngine's
			// factory throws IllegalArgumentException when the series and renderer counts differ.
			SimpleSeriesRenderer sr = i < r.renderers.size() ? r.renderers.get(i) : new SimpleSeriesRenderer();
			p.setColor(sr.color);
			p.setStyle(Paint.Style.FILL);
			Path line = new Path();
			for (int j = 0; j < s.points.size(); j++) {
				double[] pt = s.points.get(j);
				float x = sx(pt[0]), y = sy(pt[1]);
				if (dateFormat == null) {
					x += bar * i;
					cv.drawRect(x, Math.min(y, sy(Math.max(y0, 0))), x + bar, Math.max(y, sy(Math.max(y0, 0))), p);
					x += bar / 2;
				} else if (j == 0) line.moveTo(x, y);
				else line.lineTo(x, y);
				if (sr.showValues) {
					p.setTextSize(sr.valuesTextSize);
					p.setTextAlign(sr.valuesAlign);
					cv.drawText(num(pt[1]), x, y - 4, p);
				}
			}
			if (dateFormat != null) {
				XYSeriesRenderer le = sr instanceof XYSeriesRenderer ? (XYSeriesRenderer) sr : new XYSeriesRenderer();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(le.lineWidth);
				cv.drawPath(line, p);
				if (le.pointStyle == PointStyle.CIRCLE) {
					p.setStyle(le.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
					for (double[] pt : s.points)
						cv.drawCircle(sx(pt[0]), sy(pt[1]), r.pointSize, p);
				}
			}
		}
	}
}
