package com.welrifen.ussddualwidgetpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;

/**
 * Previews the clicked row's logo blob from the dialog's cursor and stores the clicked row id as
 * the current selection.
 */
final class LogoItemClickListener implements AdapterView.OnItemClickListener
{
	private ImageDialog dialog;

	LogoItemClickListener(ImageDialog imageDialog)
	{
		dialog = imageDialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		dialog.logoCursor.moveToPosition(position);
		byte[] arrayImage = dialog.logoCursor.getBlob(dialog.logoCursor.getColumnIndex("Image"));
		Bitmap bitmap = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);
		dialog.preview.setImageBitmap(bitmap);
		dialog.iconId = (int) id;
	}
}
