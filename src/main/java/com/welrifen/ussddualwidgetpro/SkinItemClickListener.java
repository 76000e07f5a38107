package com.welrifen.ussddualwidgetpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;

final class SkinItemClickListener implements AdapterView.OnItemClickListener {
    private SkinDialog skinDialog;

    SkinItemClickListener(SkinDialog skinDialog) {
        this.skinDialog = skinDialog;
    }

    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        SkinDialog dialog = skinDialog;
		
		// Reads the Image blob of the clicked row. An undecodable blob gives a null
		// bitmap, which clears the preview.
		dialog.skinCursor.moveToPosition(position);
		byte[] skinData = dialog.skinCursor.getBlob(dialog.skinCursor.getColumnIndex("Image"));
		Bitmap bitmap = BitmapFactory.decodeByteArray(skinData, 0, skinData.length);
		dialog.previewImage.setImageBitmap(bitmap);
		// The adapter row id is kept as the selection, narrowed to int.
		dialog.selectedSkinId = (int)id;
    }
}
