/*
 * Asks for confirmation before deleting statistics for the begin and end dates shown in
 * UnLoadActivity. Ok hands off to DeleteStatConfirmListener, which reaches the activity through
 * this listener's package-visible field.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;

final class DeleteStatClickListener implements View.OnClickListener {

    UnLoadActivity activity;

    DeleteStatClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        new AlertDialog.Builder(this.activity)
                .setMessage(this.activity.getText(R.string.t_DeleteIndicatorRecords) + " " + this.activity.journalBeginDate.getText().toString() + "-" + this.activity.journalEndDate.getText().toString() + "?")
                .setPositiveButton("Ok", new DeleteStatConfirmListener(this))
                .setNeutralButton(R.string.t_Cancel, new DeleteStatCancelListener(this)).create().show();
    }
}
