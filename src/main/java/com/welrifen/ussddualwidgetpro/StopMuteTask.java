/*
 * A timer task that restores the ringer only when a saved mute volume exists, with -1 meaning
 * none, and then clears keyguardDisabled.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.TimerTask;

final class StopMuteTask extends TimerTask {

	StopMuteTask() {
	}

	@Override
	public final void run() {
		app.log(app.debugLog,"Stop Mute SMS");
		if (DataService.muteVolume != -1) {
			DataService.setRingerMute(false, DataService.muteVolume,
					DataService.muteVibra);
		}
		DataService.keyguardDisabled = false;
	}

}
