/*
 * Runnable that holds no state and calls DataService.processSlot(0) each time it runs.
 */
package com.welrifen.ussddualwidgetpro;

final class ServiceSlot0RetryTask implements Runnable {
    @Override
    public final void run() {
        DataService.processSlot(0);
    }
}
