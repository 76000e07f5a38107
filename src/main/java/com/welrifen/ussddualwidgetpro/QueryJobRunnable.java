/*
 * Broadcasts a manual query job for each remaining cursor row, with column 0 as the query id and
 * its SIM slot looked up, then closes the cursor.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.database.Cursor;

final class QueryJobRunnable implements Runnable
{
	private UssdEventReceiver owner;
	private final Cursor cursor;

	QueryJobRunnable(UssdEventReceiver master, final Cursor c)
	{
		owner = master;
		cursor = c;
	}

	@Override
	public final void run()
	{
		try
		{
			int jobCount = 0;

			while (cursor.moveToNext())
			{
				final Intent jIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
				final int _id = cursor.getInt(0);
				final int simSlot = app.getSimSlotForQuery(_id);

				jIntent.putExtra("job", new int[]{simSlot, _id, 1});
				jIntent.putExtra("bManual", true);

				// Every job but the first waits 5 s when its query type is 1, so rows of types 0,
				// 1 and 1 go out at 0, 5 and 10 s.
				if (jobCount > 0 && app.getQueryType(_id) == 1)
				{
					Thread.sleep(5000);
				}

				owner.service.sendBroadcast(jIntent);
				jobCount++;
			}

			cursor.close();

		}
		catch (Exception ignored) { }
	}
}
