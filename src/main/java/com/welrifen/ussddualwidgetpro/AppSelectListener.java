/*
 * When a row of the app list is tapped, returns that app's package name as the "pkg" extra with
 * RESULT_OK and closes the dialog activity.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class AppSelectListener implements AdapterView.OnItemClickListener {

    private AppListDialog dialog;

    AppSelectListener(AppListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> a, View v, int pos, long id) {
        Intent intent = new Intent();
        // pos indexes dialog.apps directly, so the adapter must present that list in the same
        // order, with no header rows.
        intent.putExtra("pkg", ((AppListDialog.AppInfo) dialog.apps.get(pos)).packageName);
        dialog.setResult(Activity.RESULT_OK, intent);
        dialog.finish();
    }
}
