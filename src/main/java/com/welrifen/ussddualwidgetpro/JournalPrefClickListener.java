/*
 * Click handler that opens the JournalPref screen from UnLoadActivity, passing no extras.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class JournalPrefClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    JournalPrefClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.startActivity(new Intent(this.activity, JournalPref.class));
    }
}
