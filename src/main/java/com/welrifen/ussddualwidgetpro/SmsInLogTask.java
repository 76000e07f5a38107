/*
 * Runnable made with a SIM index and an SMS type. It calls app.updateCallSmsStats with -2 and then
 * app.updateWidgets with a code built from the two values.
 */
package com.welrifen.ussddualwidgetpro;

final class SmsInLogTask implements Runnable {

    private SmsObserver observer;
    private final int simIndex;
    private final int smsType;

    SmsInLogTask(SmsObserver smsObserver, int sim, int type) {
        this.observer = smsObserver;
        this.simIndex = sim;
        this.smsType = type;
    }

    @Override
    public final void run() {
        try {
            app.updateCallSmsStats(-2);
            // The code is "-", sim, "2" and type joined and parsed: sim 1 and type 3 give -123.
            // Any failure is dropped.
            app.updateWidgets(Integer.valueOf(new StringBuilder("-").append(this.simIndex).append("2").append(this.smsType).toString()).intValue());
        } catch (Exception e) {
        }
    }
}
