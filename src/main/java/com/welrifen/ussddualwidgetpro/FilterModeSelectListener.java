/*
 * Spinner handler on the filter list screen. It saves the chosen filter mode, and for mode 0 it
 * hides the list and disables the add button; any other mode shows the list and enables the
 * button.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

final class FilterModeSelectListener implements AdapterView.OnItemSelectedListener {
    private FilterList filterList;

    FilterModeSelectListener(FilterList filterList) {
        this.filterList = filterList;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences.Editor e = this.filterList.prefs.edit();
        // The key is suffixed with listType, so listType 2 stores its mode under "pFilterMode2"
        // and each list keeps its own mode.
        e.putInt("pFilterMode" + this.filterList.listType, position);
        e.commit();
        if (position == 0) {
            this.filterList.listView.setVisibility(View.INVISIBLE);
            this.filterList.addButton.setEnabled(false);
            return;
        }
        this.filterList.listView.setVisibility(View.VISIBLE);
        this.filterList.addButton.setEnabled(true);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
