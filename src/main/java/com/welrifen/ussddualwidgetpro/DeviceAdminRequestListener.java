/*
 * Dialog button handler that asks the system to add the app as a device administrator, passing
 * PrefAct's admin component and an explanation string.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class DeviceAdminRequestListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    DeviceAdminRequestListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrefAct prefAct = this.prefAct;
        Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
        intent.putExtra("android.app.extra.DEVICE_ADMIN", prefAct.deviceAdminComponent);
        intent.putExtra("android.app.extra.ADD_EXPLANATION", prefAct.getString(R.string.admin_explanation));
        // PrefAct receives request code 10 in its activity result callback when this request
        // finishes.
        prefAct.startActivityForResult(intent, 10);
    }
}
