/*
 * Runs three app steps in fixed order: cleanOldData, then refreshIndicators, then
 * updateAllWidgetsDefault.
 */
package com.welrifen.ussddualwidgetpro;

final class StartupRunnable implements Runnable
{
	private UssdEventReceiver owner;

	StartupRunnable(UssdEventReceiver master)
	{
		owner = master;
	}

	@Override
	public final void run()
	{
		app.cleanOldData();
		app.refreshIndicators();
		app.updateAllWidgetsDefault();
	}
}
