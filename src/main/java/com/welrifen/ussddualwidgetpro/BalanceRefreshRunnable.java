/*
 * Runnable that updates the rate state, refreshes indicators and then redraws all widgets with
 * defaults through static app calls, logging a line before and after.
 */
package com.welrifen.ussddualwidgetpro;

final class BalanceRefreshRunnable implements Runnable {

    private app application;

    BalanceRefreshRunnable(app application) {
        this.application = application;
    }

    @Override
    public final void run() {
        app.updateRateState();
        app.log(app.appLog, "Before GetBalanceFull");
        app.refreshIndicators();
        app.updateAllWidgetsDefault();
        app.log(app.appLog,
                "After GetBalanceFull ");
    }
}
