/*
 * Shows a chart of one indicator's stat rows between two timestamps taken from the launching
 * intent. By default it draws a daily bar chart of summed increases (green) and decreases (red). A
 * menu toggle switches to a raw time chart of every stored value, and back again. Both loaders
 * reuse the cursor field for their queries and close it before drawing. They replace whatever view
 * the chart container held, and clear it when the query finds no rows.
 */
package com.welrifen.ussddualwidgetpro;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphActivity extends BaseActivity {
	/**
	 * Shared by both loaders and by each of their queries; every result is closed before the
	 * loader returns.
	 */
	private Cursor cursor = null;
	private int indId = 0;
	private long dateBegin = 0;
	private long dateEnd = 0;
	
	private LinearLayout chartContainer = null;
	private GraphicalView chartView=null;
	
	/**
	 * True selects the daily bar chart and false the raw time chart; the menu item flips it and
	 * onPrepareOptionsMenu reads it.
	 */
	private boolean hideZero = true;

	private void loadDailyChart() {
		TimeSeries incomeSeries = new TimeSeries("");
		TimeSeries expenseSeries = new TimeSeries("");

		// Groups non-zero changes by local calendar day: delta_p sums the rises and delta_n the
		// falls, so a day with +5, +3 and -2 yields 8 and -2. Day strings come back as yyyy-MM-dd.
		String sql = "select max(_id) as _id, Date(datetime(t.Date/1000, 'unixepoch','localtime')) as DayData "
				+ ",Sum(case when delta>0 then delta else 0 end) as delta_p "
				+ ",Sum(case when delta<0 then delta else 0 end) as delta_n "
				+ "from vStat t where delta<>0 and param=" + String.valueOf(indId)
				+ " and date between " + String.valueOf(dateBegin)
				+" and " + String.valueOf(dateEnd)
				+ " group by Date(datetime(t.Date/1000, 'unixepoch','localtime')) "
				+ "order by Date(datetime(t.Date/1000, 'unixepoch','localtime'))";
		
		cursor = app.dataDb.rawQuery(sql, null);
		// An empty result leaves the container blank instead of drawing empty axes.
		if(cursor.getCount()==0)
		{
			cursor.close();
			chartContainer.removeAllViews();
			return;
		}

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setMarginsColor(Color.TRANSPARENT);

		double yMax = 0;
		// Seeded crosswise, with xMax at dateBegin and xMin at dateEnd, so each bound only widens
		// as day timestamps arrive.
		long xMax = dateBegin;
		long xMin = dateEnd;

		while (cursor.moveToNext()) {
			Date dt = new Date();

			String dateStr = cursor.getString(cursor.getColumnIndex("DayData"));
			long dateTs = 0;
			try {
				// Parsed in the default time zone, which matches the localtime grouping, so each
				// day maps to its local midnight; a parse failure leaves dateTs at 0.
				dateTs = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}			
			dt.setTime(dateTs);	
	
			double deltaPlus = cursor.getDouble(cursor.getColumnIndex("delta_p"));
			// Rounds to cents: 12.3456 becomes 1234.56, then 1235, then 12.35.
			deltaPlus = ((double)Math.round(deltaPlus * 100) / 100);
			// The falls sum is negative, so abs turns -7.5 into 7.5 and both bars rise from the
			// zero Y axis.
			double deltaNegative = Math.abs(cursor.getDouble(cursor.getColumnIndex("delta_n")));
			deltaNegative = ((double)Math.round(deltaNegative * 100) / 100);
			if(deltaPlus>yMax) yMax = deltaPlus;
			if(deltaNegative>yMax) yMax = deltaNegative;
			if(dateTs>xMax) xMax = dateTs;
			if(dateTs<xMin) xMin = dateTs;

			incomeSeries.add(dt, deltaPlus);
			expenseSeries.add(dt, deltaNegative);

			SimpleDateFormat format = new SimpleDateFormat("dd.MM");
			// Each bar gets a dd.MM label placed at its own timestamp.
			renderer.addXTextLabel(dateTs, format.format(dateTs));
			
		}
		cursor.close();

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(incomeSeries);
		dataset.addSeries(expenseSeries);

		SimpleSeriesRenderer rIncome = new SimpleSeriesRenderer();
		rIncome.setColor(Color.GREEN);
		rIncome.setDisplayChartValues(true);
		rIncome.setChartValuesTextAlign(Paint.Align.RIGHT);
		rIncome.setChartValuesTextSize(12.0f);
		renderer.addSeriesRenderer(rIncome);

		SimpleSeriesRenderer rExpense = new SimpleSeriesRenderer();
		rExpense.setColor(Color.RED);
		rExpense.setDisplayChartValues(true);
		rExpense.setChartValuesTextAlign(Paint.Align.CENTER);
		rExpense.setChartValuesTextSize(12.0f);
		renderer.addSeriesRenderer(rExpense);

		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);

		renderer.setZoomRate(1.1f);
		renderer.setBarSpacing(1.0);
		renderer.setYAxisMin(0.0); //Y min
		// Leaves ten percent headroom above the tallest bar, so a maximum of 50 gives an axis top
		// of 55.
		renderer.setYAxisMax(yMax * 1.1); //Y max

		// Pads the X range by one hour before the first day and one full day (86,400,000 ms) after
		// the last.
		renderer.setXAxisMin(xMin - 3600 * 1000); // Begin
		renderer.setXAxisMax(xMax + 24 * 3600 * 1000); // End
		
		renderer.setChartTitle(app.getIndicatorName(indId));
		renderer.setChartTitleTextSize(20.0f);

		chartView  = ChartFactory.getBarChartView(getApplicationContext(), dataset, renderer, BarChart.Type.DEFAULT);
		chartContainer.removeAllViews();
		chartContainer.refreshDrawableState();
		chartContainer.addView(chartView);
	}
	
	private void loadRawChart() {
		TimeSeries chartSeries = new TimeSeries("");
		
		// Every stored row in the range, oldest first; VALUE is plotted against the Date
		// timestamp.
		String sql = "select * from vStat where param=" + String.valueOf(indId)
		+ " and date between " + String.valueOf(dateBegin)
		+" and " + String.valueOf(dateEnd);     
		sql += " order by date";
		
		cursor = app.dataDb.rawQuery(sql, null);
		if(cursor.getCount()==0)
		{
			cursor.close();
			chartContainer.removeAllViews();
			return;
		}
		
		while (cursor.moveToNext()) {
			Date dt = new Date();		
			dt.setTime(cursor.getLong(cursor.getColumnIndex("Date")));
			chartSeries.add(dt,cursor.getDouble(cursor.getColumnIndex("VALUE")));
		}
		cursor.close();
		
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(chartSeries);
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		
		renderer.setAxisTitleTextSize(16.0f);
		renderer.setChartTitleTextSize(20.0f);
		renderer.setLabelsTextSize(15.0f);
		renderer.setLegendTextSize(15.0f);
		renderer.setPointSize(5.0f);
		
		renderer.setChartTitle(app.getIndicatorName(indId));
		
		renderer.setZoomEnabled(false);

		renderer.setShowGrid(true);
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.BLUE);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(true);
		seriesRenderer.setLineWidth(4.0f);
		renderer.addSeriesRenderer(seriesRenderer);
		
        // Fill YAxis min max
		cursor = app.dataDb.rawQuery("select min(VALUE) as minv, max(VALUE) as maxv from vStat where param=" + String.valueOf(indId)
		                    + " and date between " + String.valueOf(dateBegin) + " and " + String.valueOf(dateEnd),null);

		double yMax;
        double yMin;
		
		if(cursor.moveToFirst()) {		
			yMin = cursor.getDouble(cursor.getColumnIndex("minv"));
			yMax = cursor.getDouble(cursor.getColumnIndex("maxv"));
			renderer.setYAxisMin(yMin - 1);
			renderer.setYAxisMax(yMax + 1);		
		}        
        cursor.close();

		// Time labels are formatted as dd.MM HH:mm.
		chartView = ChartFactory.getTimeChartView(getApplicationContext(), dataset, renderer,"dd.MM HH:mm");
		chartContainer.removeAllViews();
		chartContainer.refreshDrawableState();
		chartContainer.addView(chartView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chart);
		this.chartContainer = (LinearLayout) findViewById(R.id.chart);

		// Missing extras default to the epoch start, the current time and indicator 0.
		dateBegin = getIntent().getLongExtra("date_begin", 0);
		dateEnd = getIntent().getLongExtra("date_end", System.currentTimeMillis());
		indId = getIntent().getIntExtra("ind_id", 0);

		if(hideZero) {
			loadDailyChart();
		} else {
			loadRawChart();
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Create and add the toggle menu item.
		menu.add(0, 1, 0, "HIDE_ZERO");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.getItem(0);
		// The title names the action the toggle will perform: HIDE_ZERO while raw values show,
		// SHOW_ZERO while the daily view shows. getItem(0) is the single item added in
		// onCreateOptionsMenu.
		if (!hideZero) {item.setTitle(R.string.HIDE_ZERO);}
		else {item.setTitle(R.string.SHOW_ZERO);}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
		switch (item.getItemId()) {
		case 1:
			// Flips the view and reloads at once, so the chart matches the title shown the next
			// time the menu opens.
			hideZero =! hideZero;
			if(hideZero) {
			    loadDailyChart();
			} else {
			    loadRawChart();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
