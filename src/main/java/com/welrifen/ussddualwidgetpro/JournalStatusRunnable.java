package com.welrifen.ussddualwidgetpro;

final class JournalStatusRunnable implements Runnable
{
	private JournalView view;
	private final int position;

	JournalStatusRunnable(JournalView view1, int pos)
	{
		view = view1;
		position = pos;
	}

	@Override
	public final void run()
	{
		// Negative positions refresh call and SMS stats; zero and up refresh that indicator.
		if (position < 0)
		{
			app.updateCallSmsStats(position);
		}
		else
		{
			app.updateIndicator(position);
		}
	}
}
