/*
 * Opens a multi-choice dialog asking whether to delete records between the begin and end dates
 * shown in UnLoadActivity, offering eight record kinds. Checkbox toggles go to ChoiceItemListener,
 * Ok goes to LogDeleteListener and the neutral button goes to CancelListener, each built around
 * this listener.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;

final class ChooseItemsClickListener implements View.OnClickListener {

    UnLoadActivity activity;

    ChooseItemsClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Holds one flag per entry in logItems, in the same order. The first seven entries start
        // checked, and the eighth (rStat) stays false by Java default.
        boolean[] items = new boolean[8];
        CharSequence[] logItems = new CharSequence[]{this.activity.getString(R.string.rCallIn), this.activity.getString(R.string.rCallOut), this.activity.getString(R.string.rSMSIn), this.activity.getString(R.string.rSMSOut), this.activity.getString(R.string.rMMSIn), this.activity.getString(R.string.rMMSOut), this.activity.getString(R.string.net), this.activity.getString(R.string.rStat)};
        items[0] = true;
        items[1] = true;
        items[2] = true;
        items[3] = true;
        items[4] = true;
        items[5] = true;
        items[6] = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getText(R.string.t_DeleteIndicatorRecords) + " " + this.activity.journalBeginDate.getText().toString() + "-" + this.activity.journalEndDate.getText().toString() + "?").setMultiChoiceItems(logItems, items, new ChoiceItemListener(this)).setPositiveButton("Ok", new LogDeleteListener(this)).setNeutralButton(R.string.t_Cancel, new CancelListener(this));
        builder.create().show();
    }
}
