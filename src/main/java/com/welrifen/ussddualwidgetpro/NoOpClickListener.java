/*
 * Accepts clicks on a journal row view and ignores them, since onClick has an empty body.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener
{
	private JournalView.JournalAdapter holder;

	NoOpClickListener(JournalView.JournalAdapter jAdapter)
	{
		this.holder = jAdapter;
	}

	@Override
	public final void onClick(View view)
	{

	}
}
