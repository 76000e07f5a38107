/*
 * Holds an intent so a java.util.Timer can send it later; run broadcasts it through the owner's
 * service field, which must be non-null when the timer fires.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;

/**
 * Runs on the Timer thread and sends the held intent through owner.service.
 */
final class DelayedBroadcastTask extends java.util.TimerTask
{
	private UssdEventReceiver owner;
	private final Intent intent;

	DelayedBroadcastTask(UssdEventReceiver master, final Intent newIntent)
	{
		owner = master;
		intent = newIntent;
	}

	@Override
	public final void run()
	{
		owner.service.sendBroadcast(intent);
	}
}
