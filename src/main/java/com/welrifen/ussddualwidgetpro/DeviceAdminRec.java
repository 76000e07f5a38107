package com.welrifen.ussddualwidgetpro;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver (policy force-lock) that lets the screen be locked after a query.
 */
public class DeviceAdminRec extends DeviceAdminReceiver {
}
