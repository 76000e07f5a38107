/*
 * Retries DataService.startSocket while cmdSocket1 is still null, with at most five attempts. It
 * waits five seconds before each attempt, up to 25 seconds in total, and writes each start error
 * to the debug log.
 */
package com.welrifen.ussddualwidgetpro;

final class SocketStartRetryTask implements Runnable {
    @Override
    public final void run() {
        int i = 0;
        while (DataService.cmdSocket1 == null && i < 5) {
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException e) {
            }

            try {
                DataService.startSocket();
            }

            catch (Exception e) {
                app.log(app.debugLog, "Error StartSocket:" + e.getMessage());
            }

            i++;
        }

    }
}
