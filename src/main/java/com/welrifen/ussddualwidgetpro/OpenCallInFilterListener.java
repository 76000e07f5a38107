/*
 * Click handler of UpdatePrefs that starts FilterList for the query being edited, passing its
 * queryId as q_id; the four filter listeners differ only in the type number.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

/**
 * Opens the incoming-call filter list for the current query.
 */
final class OpenCallInFilterListener implements View.OnClickListener {
    private UpdatePrefs prefs;

    OpenCallInFilterListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    public final void onClick(View view) {
        Intent intent = new Intent(prefs, FilterList.class);
        intent.putExtra("q_id", prefs.queryId);
        // Filter list type 1.
        intent.putExtra("type", 1);
        // Started with startActivity, so no result comes back to UpdatePrefs.
        prefs.startActivity(intent);
    }
}
