/*
 * Dialog confirm handler that deletes the app's three log files from internal storage, then sends
 * a root shell command to remove each file in /data/1 whose name starts with rild.log.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

final class ClearLogFilesListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    ClearLogFilesListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        // Any exception stops the remaining steps without any message to the user.
        try {
            Context context = app.getInstance().getApplicationContext();
            new File(context.getFilesDir() + "/USSDDualWidget.txt").delete();
            new File(context.getFilesDir() + "/USSDDualWidget_app.txt").delete();
            new File(context.getFilesDir() + "/log_ussd.txt").delete();
            // The root process is started only if none exists yet, because the rootWriter commands
            // below go to that shell.
            if (DataService.rootProcess == null) {
                DataService.obtainRoot();
            }
            File d = new File("/data/1");
            File[] flist = d.listFiles();
            for (File fn : flist) {
                if (fn.getName().startsWith("rild.log")) {
                    // Each path is single-quoted so that a space in a name does not split it into
                    // two shell arguments.
                    DataService.rootWriter.write("rm '" + fn.getPath() + "'\n");
                }
            }
            // Flushing is what actually sends the buffered rm commands to the shell.
            DataService.rootWriter.flush();
        } catch (Exception e) {
        }
    }
}
