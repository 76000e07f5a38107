/*
 * Permission button handler that fetches the still-missing permissions and requests them. If they
 * were asked for before and at least one no longer shows a rationale, it also opens the app's
 * system settings page. When nothing is missing it calls onPermissionsGranted instead.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

final class PermissionRequestListener implements View.OnClickListener {

    private ActPerm perm;

    PermissionRequestListener(ActPerm perm) {
        this.perm = perm;
    }

    @Override
    public final void onClick(View v) {
        boolean asked =
                PreferenceManager.getDefaultSharedPreferences(perm.getApplicationContext())
                        .getBoolean("pPermissionsAsked", false);
        ArrayList<String> missing = ActPerm.getMissingPermissions(perm.getApplicationContext());
        boolean showRationale = true;
        // Rationale is consulted only after pPermissionsAsked is set, because
        // shouldShowRequestPermissionRationale also returns false before the first request.
        if (asked) {
            // For example, with two missing permissions whose rationale flags are true and false,
            // the result is false, so one permanently denied permission routes the user to
            // settings.
            for (String p : missing)
                showRationale = showRationale && perm.shouldShowRequestPermissionRationale(p);
        }
        if (missing.size() > 0) {
            String[] permissions = missing.toArray(new String[missing.size()]);
            if (showRationale) {
                perm.requestPermissions(permissions, 1);
            } else {
                // permissions were permanently denied: also open the app's system settings
                perm.requestPermissions(permissions, 1);
                Intent settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", perm.getPackageName(), null);
                settings.setData(uri);
                // Request code 2 lets the activity tell the return from settings apart from
                // request code 1 used for the permission prompt.
                perm.startActivityForResult(settings, 2);
            }
        } else {
            perm.onPermissionsGranted();
        }
    }
}
