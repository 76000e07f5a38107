package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Writes each journal checkbox straight to its own preference key.
 */
final class JournalPrefCheckListener implements CompoundButton.OnCheckedChangeListener
{
	private JournalPref pref;

	JournalPrefCheckListener(JournalPref pref1)
	{
		pref = pref1;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean checked)
	{
		try
		{
			final SharedPreferences.Editor edit = pref.prefs.edit();

			switch (compoundButton.getId())
			{
				case R.id.chInCall:
					edit.putBoolean("pInCall", checked);
					break;

				case R.id.chOutCall:
					edit.putBoolean("pOutCall", checked);
					break;

				case R.id.chInSMS:
					edit.putBoolean("pInSMS", checked);
					break;

				case R.id.chOutSMS:
					edit.putBoolean("pOutSMS", checked);
					break;

				case R.id.chInMMS:
					edit.putBoolean("pInMMS", checked);
					break;

				case R.id.chOutMMS:
					edit.putBoolean("pOutMMS", checked);
					break;

				case R.id.chInd:
					edit.putBoolean("pInd", checked);
					// The changes option is editable only while indicator logging is on.
					pref.indChangeBox.setEnabled(checked);
					break;

				case R.id.chIndChanges:
					edit.putBoolean("pIndChange", checked);
					break;

				case R.id.chNet:
					edit.putBoolean("pNet", checked);
					break;
				default:
					break;
			}

			// Commits synchronously, and unknown ids commit an empty edit; any exception is
			// swallowed and leaves the stored value as it was.
			edit.commit();

		} catch (Exception ignored) {}
	}
}
