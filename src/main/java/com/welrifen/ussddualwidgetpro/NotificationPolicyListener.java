/*
 * Opens the system screen where the user grants notification policy (Do Not Disturb) access.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class NotificationPolicyListener implements DialogInterface.OnClickListener {
    private StatActivity statActivity;

    NotificationPolicyListener(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent npIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // NEW_TASK lets the settings screen start as its own task.
        npIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        statActivity.startActivity(npIntent);
    }
}
