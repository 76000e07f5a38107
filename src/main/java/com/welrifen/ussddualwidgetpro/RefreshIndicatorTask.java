/*
 * Runnable that recomputes the month values for the indicator being edited, then updates the
 * widgets for that indicator id.
 */
package com.welrifen.ussddualwidgetpro;

final class RefreshIndicatorTask implements Runnable {
    private PrefInd prefInd;

    RefreshIndicatorTask(PrefInd prefInd) {
        this.prefInd = prefInd;
    }

    @Override
    public final void run() {
        app.updateMonthValues(this.prefInd.indId);
        app.updateWidgets(this.prefInd.indId);
    }
}
