/*
 * Runs the startup step for the configured app.dualSimType. Type 4 installs binaries while
 * do-not-disturb holds. Type 6 sends the xinit broadcast unless xposedStatus is 1. Type 5
 * initializes binaries now, or after app.waitBoot seconds.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;

	final class StateCheckTask implements Runnable {

	    private DataService service;
        private final boolean wasRunning;

        StateCheckTask(DataService s, boolean wasRunning) {
            service = s;
        	this.wasRunning = wasRunning;
        }

		public final void run () {

        	// True only when wasRunning was false and app.inputBoxAnswer is now true.
        	if (wasRunning != app.inputBoxAnswer && app.inputBoxAnswer) {
        		FileUtils.grantReadLogsPermission();
        	}


        	if (app.dualSimType == 4)
        		if (DataService.isDoNotDisturb()) DataService.installBinaries();

  			if (app.dualSimType == 6) {
  				if (DataService.xposedStatus != 1) {
  		            Context context = app.getInstance().getApplicationContext();
  					context.sendBroadcast(new Intent("com.welrifen.ussddualwidget.xinit"));
  				}
  			}
  			
		    if (app.dualSimType == 5) {
		    	if (app.waitBoot == 0) DataService.initBinaries();
		    	else {
		    		 // waitBoot is in seconds, so 3 schedules InitBinariesTask 3000 ms later on a
		    		 // new Timer.
		    		 new Timer().schedule(new InitBinariesTask(this), (app.waitBoot*1000));
		    	}
		    }
		    		
		}		    		
	}
