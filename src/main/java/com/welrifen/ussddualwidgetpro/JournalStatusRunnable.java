package com.welrifen.ussddualwidgetpro;

final class JournalStatusRunnable implements Runnable
{
	private JournalView view;
	private final int param;

	JournalStatusRunnable(JournalView view1, int rowParam)
	{
		view = view1;
		param = rowParam;
	}

	@Override
	public final void run()
	{
		// Negative params (journal kinds) refresh call and SMS stats; zero and up refresh that indicator.
		if (param < 0)
		{
			app.updateCallSmsStats(param);
		}
		else
		{
			app.updateIndicator(param);
		}
	}
}
