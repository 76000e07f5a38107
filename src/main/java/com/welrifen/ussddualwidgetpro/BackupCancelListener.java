/*
 * Click handler on the backup screen that does nothing, leaving any dismissal to the dialog
 * itself.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class BackupCancelListener implements DialogInterface.OnClickListener {

    private Backup backup;

    BackupCancelListener(Backup backup) {
        this.backup = backup;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {}
}
