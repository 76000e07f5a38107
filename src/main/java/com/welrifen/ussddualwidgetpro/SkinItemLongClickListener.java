package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Long press offers a one-item menu whose only choice deletes the skin.
 */
final class SkinItemLongClickListener implements AdapterView.OnItemLongClickListener {
     SkinDialog skinDialog;

    SkinItemLongClickListener(SkinDialog skinDialog) {
        this.skinDialog = skinDialog;
    }

    public final boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        // The id is captured now so the delete acts on the row that was pressed.
        final long skinId = id;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(skinDialog);
        builder1.setItems(new CharSequence[] { skinDialog.getString(R.string.delete)}, new SkinDeleteListener(this, skinId));
        AlertDialog alert = builder1.create();
        alert.show();
        // Returning true consumes the press, so the item click does not also fire.
        return true;
    }
}
