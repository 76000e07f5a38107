/*
 * Saves edits to an existing filter by updating the tbNumberList row that matches the dialog's
 * numberId with its profile id and trimmed number and message; the type column is not touched.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

/**
 * Обработка нажатия на кнопку сохранения изменения
 */
final class FilterUpdateClickListener implements View.OnClickListener {

    private Filter_add_dlg filterDialog;

    FilterUpdateClickListener(Filter_add_dlg filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public final void onClick(View v) {
        try {
            ContentValues clv = new ContentValues();
            clv.put("q_id", filterDialog.profileId);
            clv.put("Number", filterDialog.numberInput.getText().toString().trim());
            clv.put("msg", filterDialog.messageInput.getText().toString().trim());

            // n_id is passed as a bound argument. If anything in the block throws, setResult and
            // finish are skipped, so the dialog stays open.
            app.dataDb.update("tbNumberList", clv, "n_id=?", new String[]{String.valueOf(filterDialog.numberId)});

            filterDialog.setResult(Activity.RESULT_OK);
            filterDialog.finish();
        } catch (Exception ex) {
        }

    }
}
