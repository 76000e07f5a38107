/*
 * Saves a new filter entry by inserting one tbNumberList row built from the dialog's profile id,
 * list type, number field and message field, then finishes the dialog activity with RESULT_OK.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

/**
 * Обработка нажатия на кнопку сохранения
 */
final class FilterSaveClickListener implements View.OnClickListener {

    private Filter_add_dlg filterDialog;

    FilterSaveClickListener(Filter_add_dlg filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public final void onClick(View v) {
        ContentValues clv = new ContentValues();
        clv.put("q_id", filterDialog.profileId);
        clv.put("type", filterDialog.listType);
        // Trimming means input made only of spaces is stored as an empty string.
        clv.put("Number", filterDialog.numberInput.getText().toString().trim());
        clv.put("msg", filterDialog.messageInput.getText().toString().trim());

        app.dataDb.insert("tbNumberList", null, clv);
        filterDialog.setResult(Activity.RESULT_OK);
        filterDialog.finish();
    }
}
