/*
 * Deletes one skin row by _id when its menu item is chosen, then refreshes the skin list.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class SkinDeleteListener implements DialogInterface.OnClickListener {
    private SkinItemLongClickListener parent;
    private final long skinId;

    SkinDeleteListener(SkinItemLongClickListener parent, long skinId) {
        this.parent = parent;
        this.skinId = skinId;
    }

    public final void onClick(DialogInterface dialog, int which) {
    	app.dataDb.execSQL("delete from Skin where _id="+skinId);
		// requery updates the list so the deleted skin disappears from it.
		parent.skinDialog.skinCursor.requery();
    }
}
