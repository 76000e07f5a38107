/*
 * Lets other apps read app data through a content URI. Only query returns rows; insert just
 * forwards a log line, and delete, update and getType do nothing. "/TestSMSAbort" is always
 * answered. "/data" and "/stat" are served only while app.contentProvider is set, and they return
 * null otherwise or on any error. "/data" hands the caller's arguments straight to the vCPStat
 * view, while "/stat" goes through buildStatsCursor, which builds one aggregated SQL statement
 * over vStat.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Calendar;

public class CP extends ContentProvider {
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Only the "/log" path is handled: the "msg" value is written to the debug log with a
		// "u##:" prefix. Nothing is stored, and every path returns null.
		if ("/log".equals(uri.getPath()))
			app.log(app.debugLog, "u##:"+values.getAsString("msg"));
		
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

    	// Runs before the log line and regardless of app.contentProvider. selectionArgs must hold
    	// at least three entries, the first numeric; otherwise the exception leaves query, because
    	// this branch is outside the try.
    	if ("/TestSMSAbort".equals(uri.getPath())) {
    		
    		boolean foundSmsAbort = DataService.hasAbortingSmsFilter(Integer.valueOf(selectionArgs[0]), selectionArgs[1], selectionArgs[2]);
    		// One row with one column "r": 1 when DataService reports an aborting SMS filter, 0
    		// otherwise.
    		MatrixCursor result = new MatrixCursor(new String[] {"r"});
    		result.addRow(new Object[] {foundSmsAbort ? 1 : 0});
    		return result;    		
    	}

		app.log(app.debugLog, "query uri"+uri.getAuthority()+"-" + uri.getPath());
    	
		if (app.contentProvider) {
    		try {
				if ("/data".equals(uri.getPath())) {
					Cursor result;
					result = app.dataDb.query("vCPStat", projection, selection, selectionArgs, null, null, sortOrder);
					// Registers the cursor for change notifications on the requested URI, so a
					// notifyChange on that URI tells the client to reload.
					result.setNotificationUri(getContext().getContentResolver(), uri);
					return result;
				}

				if ("/stat".equals(uri.getPath())) {
 
					return buildStatsCursor(uri, selection, selectionArgs, sortOrder);
				}
    			
    		} catch (Exception e) {
				app.log(app.debugLog, "error query uri" + uri.getPath() + ":" + e.getMessage());
			}
		}
		// Unknown paths, a disabled provider and caught errors all end here with null.
		return null;
	}

    /**
     * Returns one row per param of vStat, named ind_id, with its newest value, tvalue and dates
     * plus day, week and month sums of delta. Any error is logged and null is returned.
     */
    private Cursor buildStatsCursor(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
    	try {
    		// Callers filter and sort on ind_id, the name the result exposes, but vStat calls that
    		// column param. So "ind_id=?" becomes "param=?" before it is pasted into the SQL.
    		String tmp_sel = (selection != null) ?  selection.replace("ind_id", "param") : null;
    		String tmp_ord = (sortOrder != null) ?  sortOrder.replace("ind_id", "param") : null;
    		
    		// bind the selection arguments to the '?' placeholders
    		String s = tmp_sel;
    		String[] bindArgs = null;
    		// Only as many arguments are bound as the selection has '?' marks. For example,
    		// "param=? and value>?" with args {"5","0","9"} binds {"5","0"}. More marks than args
    		// returns null, and a selection without marks, or no selection at all, binds nothing.
    		if (selectionArgs != null && tmp_sel != null) {
    			int placeholders = 0;
    			for (int i = 0; i < tmp_sel.length(); i++) {
    				if (tmp_sel.charAt(i) == '?')
    					placeholders++;
    			}
    			if (placeholders > selectionArgs.length)
    				return null;
    			bindArgs = placeholders > 0 ? Arrays.copyOf(selectionArgs, placeholders) : null;
    		}

    		Calendar cal = Calendar.getInstance();

    		int y = cal.get(Calendar.YEAR);
    		int m = cal.get(Calendar.MONTH);
    		int d = cal.get(Calendar.DAY_OF_MONTH);
    		
    		// Reading a field makes Calendar compute all fields for today, including the week
    		// fields that the DAY_OF_WEEK set below resolves against.
    		cal.get(Calendar.DAY_OF_WEEK);
    		cal.set(y, m, d, 0, 0, 0);
    		// Moves to midnight on the locale's first weekday of the current week. On a Wednesday
    		// with a Monday start this gives Monday 00:00, and adding 7 days gives next Monday as
    		// the exclusive end.
    		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    		
    		long minDayOfWeek = cal.getTimeInMillis();
    		cal.add(Calendar.DATE, 7);
    		
    		long maxDayOfWeek = cal.getTimeInMillis();    		

    		cal.set(y, m, 1, 0, 0, 0);
    		
    		long minDayOfMonth = cal.getTimeInMillis();
    		cal.add(Calendar.MONTH, 1);
    		
    		long maxDayOfMonth = cal.getTimeInMillis();    		
    		
    		cal.set(y, m, d, 0, 0, 0);
    		long dayBegin = cal.getTimeInMillis();
    		cal.add(Calendar.DATE, 1);
    		long dayEnd = cal.getTimeInMillis();

    		
    		// value and tvalue come from each param's newest row. date is the newest Date, and
    		// date1 is the newest Date with a nonzero delta, or 0 if there is none.
    		String query = "select param as ind_id,";
        		query += "(select value from vStat where param=a.param order by Date desc Limit 1)as value,(select tvalue from vStat where param=a.param order by Date desc Limit 1)as tvalue,";
        		query += "max(Date) as date,";
        		query += "max(case when delta<>0 then Date else 0 end) as date1";
    		// With app.lastChangerForDay set, delta and the LastValue columns look only at today's
    		// rows and fall back to 0 through ifnull. Otherwise they take the newest matching row
    		// of any date.
    		if (!app.lastChangerForDay)
        		query += ",(select delta from vStat where param=a.param order by Date desc Limit 1)as delta," +
        				"(select delta from vStat where param=a.param  and delta<>0 order by Date desc Limit 1)as LastValue," +
        				"(select delta from vStat where param=a.param  and delta<0 order by Date desc Limit 1)as LastValue_n," +
        				"(select delta from vStat where param=a.param  and delta>0 order by Date desc Limit 1)as LastValue_p";
    		else
        		query += ",ifnull((select delta from vStat where param=a.param  and Date>="+dayBegin+" and Date<"+dayEnd+" order by Date desc Limit 1),0) as delta," +
        				"ifnull((select delta from vStat where param=a.param  and delta<>0 and Date>="+dayBegin+" and Date<"+dayEnd+" order by Date desc Limit 1),0) as LastValue," +
        				"ifnull((select delta from vStat where param=a.param  and delta<0  and Date>="+dayBegin+" and Date<"+dayEnd+" order by Date desc Limit 1),0) as LastValue_n," +
        				"ifnull((select delta from vStat where param=a.param  and delta>0  and Date>="+dayBegin+" and Date<"+dayEnd+" order by Date desc Limit 1),0) as LastValue_p";
            // Each period sums delta over a [start, end) window in milliseconds. The _n and _p
            // variants keep only negative or only positive deltas, so DayValue equals DayValue_n
            // plus DayValue_p.
            query += "," +
            		"sum(case when Date>="+dayBegin+" and Date<"+dayEnd+"  then delta else 0 end) as DayValue,"+
            		"sum(case when Date>="+minDayOfWeek+" and Date<"+maxDayOfWeek+" then delta else 0 end) as WeekValue,"+
            		"sum(case when Date>="+minDayOfMonth+" and Date<"+maxDayOfMonth+" then delta else 0 end) as MonthValue,"+
            		
            		"sum(case when Date>="+dayBegin+" and Date<"+dayEnd+" and delta<0 then delta else 0 end) as DayValue_n,"+
            		"sum(case when Date>="+minDayOfWeek+" and Date<"+maxDayOfWeek+" and delta<0 then delta else 0 end) as WeekValue_n,"+
            		"sum(case when Date>="+minDayOfMonth+" and Date<"+maxDayOfMonth+" and delta<0 then delta else 0 end) as MonthValue_n,"+
            		
            		"sum(case when Date>="+dayBegin+" and Date<"+dayEnd+" and delta>0 then delta else 0 end) as DayValue_p,"+
            		"sum(case when Date>="+minDayOfWeek+" and Date<"+maxDayOfWeek+" and delta>0 then delta else 0 end) as WeekValue_p,"+
            		"sum(case when Date>="+minDayOfMonth+" and Date<"+maxDayOfMonth+" and delta>0 then delta else 0 end) as MonthValue_p"+
            		" from vStat as a ";
        	
    		if (s != null)
    			query += "\n where "+s;
    			
    		// Grouping by param makes every aggregate per parameter; order by must follow it.
    		query+="\ngroup by param";

    		if (tmp_ord != null)
    			query += "\n order by "+tmp_ord;
    		
    		Cursor result = app.dataDb.rawQuery(query, bindArgs);
    		result.setNotificationUri(getContext().getContentResolver(), uri);
    		return result;
    	} catch (Exception e) {
    		app.log(app.debugLog, "error query stat:" + e.getMessage());
    	}
    	return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
