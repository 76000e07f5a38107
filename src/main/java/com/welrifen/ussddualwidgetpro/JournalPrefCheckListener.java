/*
 * Writes each journal option checkbox straight to its own boolean preference key and commits on
 * every change. The checkbox id picks the key; an unknown id commits an empty edit.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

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
				case R.id.checkBoxInCall:
					edit.putBoolean("pInCall", checked);
					break;

				case R.id.checkBoxOutCall:
					edit.putBoolean("pOutCall", checked);
					break;

				case R.id.checkBoxInSms:
					edit.putBoolean("pInSMS", checked);
					break;

				case R.id.checkBoxOutSms:
					edit.putBoolean("pOutSMS", checked);
					break;

				case R.id.checkBoxInMms:
					edit.putBoolean("pInMMS", checked);
					break;

				case R.id.checkBoxOutMms:
					edit.putBoolean("pOutMMS", checked);
					break;

				// The indicator option also enables or disables the balance-change checkbox, which
				// keeps its own stored value.
				case R.id.checkBoxInd:
					edit.putBoolean("pInd", checked);
					pref.indChangeBox.setEnabled(checked);
					break;

				case R.id.checkBoxIndBalanceChange:
					edit.putBoolean("pIndChange", checked);
					break;

				case R.id.checkBoxNet:
					edit.putBoolean("pNet", checked);
					break;
				default:
					break;
			}

			// commit writes synchronously; any exception above is swallowed without feedback.
			edit.commit();

		} catch (Exception ignored) {}
	}
}
