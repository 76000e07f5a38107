/*
 * Long-pressing a journal message opens a one-item menu; choosing it opens SetSim with the message
 * text passed under the icc_id extra.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class MessageLongClickListener implements View.OnLongClickListener
{
	JournalView.JournalAdapter holder;
	private final String text;

	MessageLongClickListener(JournalView.JournalAdapter jAdapter, String msgText)
	{
		holder = jAdapter;
		text = msgText;
	}

	@Override
	public final boolean onLongClick(View view)
	{
		String[] bsMenu = new String[]{holder.owner.getString(R.string.BtnMenuAddIgnore)};
		AlertDialog.Builder builder = new AlertDialog.Builder(holder.owner);
		builder.setItems(bsMenu, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent mIntent = new Intent(holder.owner, SetSim.class);
						mIntent.putExtra("icc_id", text);
						// Request code 1 sends SetSim's result back to the journal activity's
						// onActivityResult.
						holder.owner.startActivityForResult(mIntent, 1);
					}
				}
		);

		builder.create().show();
		// True consumes the long press so the click listener does not also fire.
		return true;
	}
}
