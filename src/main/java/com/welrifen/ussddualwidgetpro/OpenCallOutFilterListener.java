/*
 * Click handler of UpdatePrefs; of the four filter listeners it is the one that sends type 2, and
 * like the others it asks for no result.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

/**
 * Opens FilterList for the query being edited, sending its queryId as q_id and 2 as type.
 */
final class OpenCallOutFilterListener implements View.OnClickListener {
    private UpdatePrefs prefs;

    OpenCallOutFilterListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View v) {
        Intent filterIntent;
        // prefs is both the launching context and the source of queryId, so it must be the
        // activity that owns the button.
        filterIntent = new Intent(this.prefs,FilterList.class);
        filterIntent.putExtra("q_id",this.prefs.queryId);
        filterIntent.putExtra("type",2);
        this.prefs.startActivity(filterIntent);
    }
}
