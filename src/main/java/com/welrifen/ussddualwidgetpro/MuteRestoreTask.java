/*
 * A timer task that restores the interruption filter saved in DataService.savedInterruptionFilter,
 * then sets it back to -1 so a later run does nothing.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.TimerTask;

final class MuteRestoreTask extends TimerTask {
    private DataService service;
    MuteRestoreTask(DataService service) {
        this.service=service;
    }

    @Override
    public final void run() {
        if(DataService.savedInterruptionFilter!=-1) {
            app.log(app.debugLog, "MuteInterruptionFilterOff");
            app.notificationManager.setInterruptionFilter(DataService.savedInterruptionFilter);
            DataService.savedInterruptionFilter=-1;
        }
    }


}
