/*
 * Saves the switch state as pRoaming followed by the list type, for example pRoaming1. commit
 * writes it synchronously.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class RoamingSwitchListener implements CompoundButton.OnCheckedChangeListener {
	private FilterList list;

	RoamingSwitchListener(FilterList list) {		
		this.list = list;
	}

	@Override
	public final void onCheckedChanged(
			CompoundButton button,	boolean isChecked) {	
		SharedPreferences.Editor e = list.prefs.edit();
		e.putBoolean("pRoaming" + list.listType, isChecked);
		e.commit();		
	}
}
