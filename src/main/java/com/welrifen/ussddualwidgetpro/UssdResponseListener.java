/*
 * Receives USSD results from TelephonyManager for one SIM slot. A successful response is
 * re-broadcast within the app's own package as a USSD_RECEIEVE intent carrying the answer, slot,
 * request and DataService.currentQueryId. Failures are only logged.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.telephony.TelephonyManager;

final class UssdResponseListener extends TelephonyManager.UssdResponseCallback {
    private DataService service;
    private final int slot;

    UssdResponseListener(DataService service, int slot) {
        this.service=service;
        this.slot=slot;
    }

    @Override
    public final void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
        super.onReceiveUssdResponse(telephonyManager, request, response);
        app.log(app.debugLog,"onReceiveUssdResponse:" + request + "," + response);
        Intent intent = new Intent("com.welrifen.ussd.USSD_RECEIEVE");
        intent.setPackage(service.getPackageName());
        intent.putExtra("USSDProxy", true);
        intent.putExtra("answer", response);
        intent.putExtra("slot", this.slot);
        intent.putExtra("request", request);
        // The query id is read when the response arrives, not when the request was sent.
        intent.putExtra("q_id", DataService.currentQueryId);
        service.sendBroadcast(intent);
    }

    @Override
    public final void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
        app.log(app.debugLog,"onReceiveUssdResponseFailed:" + request + "," + failureCode);
    }
}
