/*
 * Preference click handler in widget settings that opens a file browser at the app's storage path
 * for picking a .db file. On API 23 and later it first requests the storage permissions if either
 * one is missing.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;

import com.welrifen.custompref.FileDialog;

final class SelectDbFileListener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    SelectDbFileListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (Build.VERSION.SDK_INT < 23 || (this.prefWidget.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && this.prefWidget.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
            Intent intentLogFileBrowse = new Intent(this.prefWidget.getBaseContext(), FileDialog.class);
            intentLogFileBrowse.putExtra("START_PATH", app.storagePath);
            // Directories cannot be chosen, and only names ending in .db are offered.
            intentLogFileBrowse.putExtra("CAN_SELECT_DIR", false);
            intentLogFileBrowse.putExtra("SELECTION_MODE", 1);
            intentLogFileBrowse.putExtra("FORMAT_FILTER", new String[]{".db"});
            // The browse result and the permission request both use code 1; they arrive in
            // PrefWidget's separate result and permission callbacks.
            this.prefWidget.startActivityForResult(intentLogFileBrowse, 1);
        } else {
            // After granting, nothing opens on its own, so the user must tap the preference again.
            this.prefWidget.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
        return true;
    }
}
