/*
 * Task that calls DataService.startReadThread with argument 1; the SimTwo variant passes 2.
 */
package com.welrifen.ussddualwidgetpro;

final class SimOneRefreshRunnable implements Runnable
{
	@Override
	public final void run()
	{
		DataService.startReadThread(1);
	}
}
