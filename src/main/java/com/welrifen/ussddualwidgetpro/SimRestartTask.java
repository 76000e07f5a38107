/*
 * Runnable that passes app.smsc to DataService.restartSim each time it runs, so it can be posted
 * for a later run.
 */
package com.welrifen.ussddualwidgetpro;

final class SimRestartTask implements Runnable {

    private AppReceiver receiver;

    SimRestartTask(AppReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Uses the app.smsc value read when this runs, not when it was created.
        DataService.restartSim(app.smsc);
    }
}
