/*
 * Shows a one-item menu for a long-pressed skin; choosing it hands the row id to
 * SkinDeleteListener.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class SkinItemLongClickListener implements AdapterView.OnItemLongClickListener {
     SkinDialog skinDialog;

    SkinItemLongClickListener(SkinDialog skinDialog) {
        this.skinDialog = skinDialog;
    }

    public final boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(skinDialog);
        // id is the adapter row id, which SkinDeleteListener uses as the Skin table's _id.
        builder.setItems(new CharSequence[] { skinDialog.getString(R.string.delete)}, new SkinDeleteListener(this, id));
        builder.create().show();
        // Returning true consumes the long press.
        return true;
    }
}
