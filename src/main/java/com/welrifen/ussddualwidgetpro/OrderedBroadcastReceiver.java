/*
 * Passes each ordered broadcast to DataService.onSmsReceived at most once per package. It marks
 * the shared result extras with the package name, so later receivers in the chain skip it.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

final class OrderedBroadcastReceiver extends BroadcastReceiver
{
	DataService service;

	OrderedBroadcastReceiver(DataService master)
	{
		service = master;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		Bundle b = getResultExtras(true);

		// handle each ordered broadcast only once per package
		if (b.getInt(context.getApplicationContext().getPackageName()) != 1)
		{
			b.putInt(context.getApplicationContext().getPackageName(), 1);

			// Before KitKat it is handled inline with this receiver; from KitKat on, it runs on a
			// new thread with the service's SMS receiver.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				DataService.onSmsReceived(this, context, intent);
			}
			else
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						DataService.onSmsReceived(service.smsReceiver, context, intent);
					}
				}).start();
			}
		}
	}
}
