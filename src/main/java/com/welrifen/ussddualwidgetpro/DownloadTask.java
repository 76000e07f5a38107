/*
 * Background job that downloads the update APK to path and dismisses ActAbout's progress dialog 1.
 * It starts installation only when the downloaded archive belongs to this package and carries the
 * same signatures as the installed app.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

final class DownloadTask implements Runnable {

    private DownloadUpdateListener parent;
    private final String path;

    DownloadTask(DownloadUpdateListener parent, String path) {
        this.parent = parent;
        this.path = path;
    }

    @Override
    public final void run() {
        UpdateUtils.downloadFile(
                "https://www.downloads.example/Files/Releases/UDWPRO/USSDDualWidgetPro.apk", path);
        try {
            parent.about.dismissDialog(1);
        } catch (Exception e) {
        }
        // The check runs even when the download failed; a missing or unparsable file yields null
        // archive info and so no install.
        if (hasInstalledAppSignature(app.getInstance().getApplicationContext(), path))
            UpdateUtils.installApk(path);
    }

    /**
     * Returns true only when all of these hold: the archive parses, its package name equals this
     * app's, and it has at least one signature. The signature arrays must also match element by
     * element in order. Any exception, such as a failed package lookup, yields false.
     */
    private static boolean hasInstalledAppSignature(Context ctx, String apkPath) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed =
                    pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null
                    && ctx.getPackageName().equals(archive.packageName)
                    && archive.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }
}
