/*
 * Runnable that compares the newest version code from ActAbout.fetchLatestVersionCode with the
 * installed one from FileUtils.getAppVersionCode, closes dialog 1 of the about screen and posts
 * one of two dialog tasks back to it. The package-visible about field and the context are handed
 * to those tasks, which receive this instance.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;

final class ManualUpdateCheckTask implements Runnable {

    final ActAbout about;
    private final Context context;

    ManualUpdateCheckTask(ActAbout about, Context context) {
        this.about = about;
        this.context = context;
    }

    @Override
    public final void run() {
        // The fetch comes before the dismiss, so dialog 1 stays up until the answer is known.
        int latestVersion = ActAbout.fetchLatestVersionCode();
        try {
            // dismissDialog throws if dialog 1 was never shown, and that is ignored.
            about.dismissDialog(1);
        } catch (Exception e) {
        }
        // Only a strictly higher version code counts as an update. Dialogs go through
        // runOnUiThread because this may run off the UI thread.
        if (latestVersion > FileUtils.getAppVersionCode())
            about.runOnUiThread(new UpdateAvailableDialogTask(this, context));
        else
            about.runOnUiThread(new UpdateNotFoundTask(this, context));
    }
}
