/*
 * Add button handler on the filter list. It opens the filter dialog in create mode with bEdit set
 * to false, passes the profile id and list type, and waits for the result under the list's
 * requestCode.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class OpenAddFilterListener implements View.OnClickListener {
    private FilterList filterList;

    OpenAddFilterListener(FilterList filterList) {
        this.filterList = filterList;
    }

    @Override
    public final void onClick(View v) {
        Intent addIntent = new Intent(this.filterList, Filter_add_dlg.class);
        addIntent.putExtra("bEdit", false);
        addIntent.putExtra("q_id", this.filterList.profileId);
        addIntent.putExtra("type", this.filterList.listType);
        this.filterList.startActivityForResult(addIntent, this.filterList.requestCode);
    }
}
