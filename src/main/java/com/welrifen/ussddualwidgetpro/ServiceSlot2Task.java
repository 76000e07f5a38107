/*
 * Runnable that holds no state and calls DataService.processSlot(2) each time it runs.
 */
package com.welrifen.ussddualwidgetpro;

final class ServiceSlot2Task implements Runnable {
    @Override
    public final void run() {
        DataService.processSlot(2);
    }
}
