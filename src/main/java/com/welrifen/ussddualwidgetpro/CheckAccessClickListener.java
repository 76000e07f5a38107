/*
 * Button handler on the license dialog that logs the press, starts DataService with a
 * "checkAccess" extra set to true, and then closes the dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class CheckAccessClickListener implements View.OnClickListener {
    private LicenseDialog licenseDialog;

    CheckAccessClickListener(LicenseDialog dialog) {
        this.licenseDialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        app.log(app.debugLog, "buttonCheck");
        Intent si = new Intent(this.licenseDialog, DataService.class);
        si.putExtra("checkAccess", true);
        this.licenseDialog.startService(si);
        this.licenseDialog.finish();
    }
}
