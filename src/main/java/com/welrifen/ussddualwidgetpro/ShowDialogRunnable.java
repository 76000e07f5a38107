/*
 * Runnable that shows a prepared AlertDialog when run, for posting to another thread; any
 * exception from show is caught and dropped.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable 
{
    private BackupTask host;
	private final AlertDialog dialog;
    @SuppressWarnings("unused")
	ShowDialogRunnable(BackupTask host, AlertDialog dialog)
    {
    	this.host = host; 
    	this.dialog = dialog;
    }

    final public void run()
    {
    	try{this.dialog.show();}catch(Exception e){}
    }
}
