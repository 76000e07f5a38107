/*
 * Shows the license screen and wires its three buttons, each handler getting this activity: accept
 * goes to LicenseAcceptListener, decline to LicenseCloseListener and close to
 * CheckAccessClickListener.
 */
package com.welrifen.ussddualwidgetpro;

import android.os.Bundle;
import android.widget.Button;

public class LicenseDialog extends BaseActivity {
	private Button acceptButton;
	private Button declineButton;
	private Button closeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class runs its
		// own setup.
		dialogMode = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_license);

		acceptButton = (Button) findViewById(R.id.buttonAccept);
		acceptButton.setOnClickListener(new LicenseAcceptListener(this));
		declineButton = (Button) findViewById(R.id.buttonDecline);
		declineButton.setOnClickListener(new LicenseCloseListener(this));
		closeButton = (Button) findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(new CheckAccessClickListener(this));
	}

}
