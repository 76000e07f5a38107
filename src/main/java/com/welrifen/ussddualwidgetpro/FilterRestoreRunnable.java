/*
 * Waits muteDuration seconds plus one (10 gives 11000 ms), then restores the saved interruption
 * filter and resets the saved value so it is not applied twice.
 */
package com.welrifen.ussddualwidgetpro;

final class FilterRestoreRunnable implements Runnable
{
	private UssdEventReceiver owner;

	FilterRestoreRunnable(UssdEventReceiver master)
	{
		owner = master;
	}

	@Override
	public final void run()
	{
		try
		{
			Thread.sleep(app.muteDuration * 1000 + 1000);

			// -1 means no saved interruption filter
			if (DataService.savedInterruptionFilter != -1)
			{
				app.log(app.debugLog, "MuteInterruptionFilterOff0");
				app.notificationManager.setInterruptionFilter(DataService.savedInterruptionFilter);
				DataService.savedInterruptionFilter = -1;
			}

		}
		catch (Exception ignored) { }
	}
}
