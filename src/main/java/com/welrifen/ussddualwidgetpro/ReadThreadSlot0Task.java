/*
 * Holds no state, so one instance may be run any number of times.
 */
package com.welrifen.ussddualwidgetpro;

/**
 * Runnable that starts the DataService read thread with argument 0.
 */
final class ReadThreadSlot0Task implements Runnable {
   @Override
   public final void run() {
      DataService.startReadThread(0);
   }
}
