/*
 * Offers deletion of a logo on long press. Picking the one-item menu entry deletes the Logo row
 * whose _id equals the pressed item's id, then requeries the dialog's cursor to refresh the list.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

final class LogoItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	ImageDialog dialog;

	LogoItemLongClickListener(ImageDialog imageDialog)
	{
		dialog = imageDialog;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View v, final int position, final long id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(dialog);
		builder.setItems(new String[]{dialog.getString(R.string.BtnDelTitle)}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						app.dataDb.execSQL("delete from Logo where _id=" + id);
						dialog.logoCursor.requery();
					}
				});
		builder.create().show();
		// Returning true consumes the long press, so no ordinary item click follows.
		return true;
    }
}
