/*
 * Spinner listener on USSD_add_dlg that switches the form between three entry types by position.
 * Types 0 and 1 show the number and operator sections, and show the SIM section only when
 * app.checkSerial is set. Type 1 also shows the ussd and sms sections, while type 2 shows only the
 * push section. After the layout changes, default values are filled for new entries.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ModeSelectedListener implements AdapterView.OnItemSelectedListener {
	private USSD_add_dlg dialog;

	ModeSelectedListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		int type = position;
		// Type 1 without the SMS query permission falls back to type 0 unless
		// FileUtils.isModuleEnabled() is true. In that case the user sees a message and the
		// spinner is reset.
		if (!app.hasSmsQueryPermission && type == 1) {
			if (!FileUtils.isModuleEnabled()) {
				new AlertDialog.Builder(dialog)
					.setMessage(R.string.permissions_gplay).setNegativeButton(android.R.string.ok, null)
					.create().show();
				type =  0;
				dialog.typeSpinner.setSelection(type);
			}
		}
		if (type == 0) {
			dialog.ussdLayout.setVisibility(View.GONE);
			dialog.smsLayout.setVisibility(View.GONE);

			dialog.titleView.setText(R.string.usdadd_title);

			dialog.numberLayout.setVisibility(View.VISIBLE);
			dialog.operatorLayout.setVisibility(View.VISIBLE);
			dialog.simLayout.setVisibility(app.checkSerial ? View.VISIBLE : View.GONE);

			dialog.pushLayout.setVisibility(View.GONE);

		} else if (type == 1) {
			dialog.ussdLayout.setVisibility(View.VISIBLE);
			dialog.smsLayout.setVisibility(View.VISIBLE);

			dialog.titleView.setText(R.string.index_add_title);

			dialog.numberLayout.setVisibility(View.VISIBLE);
			dialog.operatorLayout.setVisibility(View.VISIBLE);
			dialog.simLayout.setVisibility(app.checkSerial ? View.VISIBLE : View.GONE);

			dialog.pushLayout.setVisibility(View.GONE);

		} else if (type == 2) {

			// Type 2 needs this app's .NLS notification listener enabled. Without it, the listener
			// settings screen is opened (a failure to open it is ignored), the spinner returns to
			// 0, and neither the layout nor the defaults change in this call.
			if (!FileUtils.isNotificationListenerEnabled(
					dialog.getPackageName()+"/"+dialog.getPackageName()+".NLS")) {
				Intent intent =
					new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				try {
					dialog.startActivity(intent);
				} catch (Exception e) {
				}
				dialog.typeSpinner.setSelection(0);
				return;
			}

			dialog.ussdLayout.setVisibility(View.GONE);
			dialog.smsLayout.setVisibility(View.GONE);

			dialog.numberLayout.setVisibility(View.GONE);
			dialog.operatorLayout.setVisibility(View.GONE);

			dialog.simLayout.setVisibility(View.GONE);

			dialog.pushLayout.setVisibility(View.VISIBLE);

		}
		// Defaults are filled only for new entries, so editing keeps stored values. Slot 0 uses
		// app.simOperator0 and any other slot uses app.simOperator1.
		if (!dialog.editMode) {
			dialog.fillFields(
				type,
				dialog.slotSpinner.getSelectedItemPosition() == 0 ? app.simOperator0 : app.simOperator1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
