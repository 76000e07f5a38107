/*
 * Task that calls DataService.startReadThread with argument 2; the SimOne variant passes 1.
 */
package com.welrifen.ussddualwidgetpro;

final class SimTwoRefreshRunnable implements Runnable
{
	@Override
	public final void run()
	{
		DataService.startReadThread(2);
	}
}
