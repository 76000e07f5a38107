/*
 * Runnable that keeps calling DataService.startSocket until DataService.cmdSocket1 is set,
 * blocking its thread for up to 70 seconds.
 */
package com.welrifen.ussddualwidgetpro;

final class SocketStartWaiter implements Runnable {

	@Override
	public final void run() {
		int N = 10;
		// Retries startSocket up to 10 times, 7 seconds apart, until cmdSocket1 is set.
		for (int i=0;((DataService.cmdSocket1==null) && (i<N));i++){
			try {
				Thread.sleep(7000);
			} catch (InterruptedException e) {
			}	
			DataService.startSocket();			
		}		
	}
}
