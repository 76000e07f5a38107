/*
 * On click, shows the message text captured at construction in a dialog. The close button's
 * handler is empty because AlertDialog buttons dismiss the dialog themselves.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class MessageShowClickListener implements View.OnClickListener
{
	private JournalView.JournalAdapter holder;
	private final String text;

	MessageShowClickListener(JournalView.JournalAdapter jAdapter, String msgText)
	{
		holder = jAdapter;
		text = msgText;
	}

	@Override
	public final void onClick(View view)
	{
		new AlertDialog.Builder(holder.owner).setMessage(text).setPositiveButton(R.string.BtnClose, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					}
				}).create().show();
	}
}
