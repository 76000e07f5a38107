/*
 * Click handler of UpdatePrefs for the type 4 filter list; it matches the other three filter
 * listeners except for this number.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

/**
 * Opens FilterList for the query being edited, sending its queryId as q_id and 4 as type.
 */
final class OpenSmsOutFilterListener implements View.OnClickListener {
    private UpdatePrefs prefs;

    OpenSmsOutFilterListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View v) {
        Intent filterIntent;
        filterIntent = new Intent(this.prefs,FilterList.class);
        filterIntent.putExtra("q_id",this.prefs.queryId);
        filterIntent.putExtra("type",4);
        // No request code is given, so nothing is returned when FilterList closes.
        this.prefs.startActivity(filterIntent);
    }
}
