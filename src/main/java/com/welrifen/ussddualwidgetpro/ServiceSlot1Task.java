/*
 * Runnable that holds no state and calls DataService.processSlot(1) each time it runs.
 */
package com.welrifen.ussddualwidgetpro;

final class ServiceSlot1Task implements Runnable {
    @Override
    public final void run() {
        DataService.processSlot(1);
    }
}
