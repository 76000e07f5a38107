/*
 * Holds no state; it differs from the 0 and 2 variants only in the argument.
 */
package com.welrifen.ussddualwidgetpro;

/**
 * Runnable that starts the DataService read thread with argument 1.
 */
final class ReadThreadSlot1Task implements Runnable {
   @Override
   public final void run() {
      DataService.startReadThread(1);
   }
}
