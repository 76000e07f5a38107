/*
 * After muteDuration seconds plus one, clears screenForced and unmutes streams; an interrupted
 * sleep skips both.
 */
package com.welrifen.ussddualwidgetpro;

final class FlagResetRunnable implements Runnable
{
	private UssdEventReceiver owner;

	FlagResetRunnable(UssdEventReceiver master)
	{
		owner = master;
	}

	@Override
	public final void run()
	{
		try
		{
			Thread.sleep(app.muteDuration * 1000 + 1000);
			DataService.screenForced = false;
			FileUtils.setMuteStreams(false);

		}
		catch (Exception ignored) { }
	}
}
