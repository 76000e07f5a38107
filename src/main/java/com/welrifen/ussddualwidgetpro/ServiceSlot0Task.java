/*
 * Runnable that holds no state and calls DataService.processSlot(0) when run, the same body as
 * ServiceSlot0RetryTask.
 */
package com.welrifen.ussddualwidgetpro;

final class ServiceSlot0Task implements Runnable {
    @Override
    public final void run() {
        DataService.processSlot(0);
    }
}
