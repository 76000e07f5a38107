/*
 * Dialog activity that creates or edits one tbNotify rule: indicator, type, value, whether to play
 * a sound, and which sound. The "bEdit" intent extra selects the mode. In edit mode, the rule with
 * the given "n_id" is loaded into the controls and save and delete listeners are attached;
 * otherwise the value starts at "0" and a create listener is used. A ringtone-picker result with
 * request code 123 replaces soundUri, and on Android O and later an existing channel for the rule
 * makes the channel-settings button visible.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class Notify_add_dlg extends BaseActivity {
	
	EditText valueEdit;
	Spinner indicatorSpinner;
	Spinner typeSpinner;
	CheckBox soundCheck;
	Button pickSoundButton;

	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;
	private ImageButton channelButton;

	private int pendingId = -1;
	/**
	 * Stays -1 for a new rule; in edit mode it comes from the "n_id" extra.
	 */
	int notifyId = -1;
	private boolean isEdit = false;
	/**
	 * Default sound URI, kept unless the picker returns one or an edited rule supplies its stored
	 * Sound value.
	 */
	String soundUri = "content://settings/system/notification_sound";

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 123) {
		    Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    // A null picked URI leaves the previous sound in place.
		    if(uri != null)
		    	soundUri = uri.toString();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogMode = 1;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notify_dlg);

		isEdit = this.getIntent().getBooleanExtra("bEdit", false);
		if (isEdit){
			notifyId  = this.getIntent().getIntExtra("n_id", -1);
		}

		valueEdit = (EditText) findViewById(R.id.value);
		
		indicatorSpinner = (Spinner) findViewById(R.id.spinner_ind);
		// Spinner item ids come from ind_id through the _id alias, which the edit branch matches
		// against the rule's indicator; this cursor stays open until onDestroy.
		Cursor indCursor = app.dataDb.rawQuery("select ind_id as _id, Name from tbIndicator "
				+ "order by N", null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
				android.R.layout.simple_spinner_item, indCursor, 
			    new String[] {"Name"},
			    new int[] {android.R.id.text1});
		indicatorSpinner.setAdapter(adapter);	
		
		typeSpinner = (Spinner) findViewById(R.id.spinner_type);
		typeSpinner.setOnItemSelectedListener(new TypeSelectedListener(this));
		
		soundCheck = (CheckBox) findViewById(R.id.bSound);
		pickSoundButton = (Button) findViewById(R.id.btnPickSound);
		pickSoundButton.setOnClickListener(new PickSoundListener(this));
	
		channelButton = (ImageButton) findViewById(R.id.btnChannel);
		// The channel id is the package name plus ".notify" plus the rule id, so rule 7 maps to
		// "<package>.notify7"; the button stays hidden when no such channel exists.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isEdit) {
			NotificationChannel channel = app.notificationManager.getNotificationChannel(app.getInstance().getPackageName()+".notify" + notifyId);
			channelButton.setVisibility(channel != null ? View.VISIBLE : View.INVISIBLE);
		} else {
			channelButton.setVisibility(View.INVISIBLE);
		}
		channelButton.setOnClickListener(new ChannelSettingsListener(this));
		
		saveButton = (Button)findViewById(R.id.btnOk);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));

		if (!isEdit){
			valueEdit.setText("0");
			saveButton.setOnClickListener(new SaveNewListener(this));
		}else{
			Cursor notifyCursor = app.dataDb.rawQuery("select * from tbNotify where n_id=" + notifyId, null);

			if(notifyCursor!=null){
				if(notifyCursor.moveToFirst()){
					// The value is rounded to a whole number for display, so a stored 2.6 appears
					// as 3.
					valueEdit.setText(String.valueOf(Math.round(notifyCursor.getDouble(notifyCursor.getColumnIndex("value")))));
					soundCheck.setChecked(notifyCursor.getInt(notifyCursor.getColumnIndex("bSound"))!=0);
					soundUri = notifyCursor.getString(notifyCursor.getColumnIndex("Sound"));
					// Spinner positions are searched for the item whose id equals the stored
					// ind_id; if none matches, the first indicator stays selected.
					for(int i =0;i<indicatorSpinner.getCount();i++) {
						if(indicatorSpinner.getItemIdAtPosition(i)==notifyCursor.getInt(notifyCursor.getColumnIndex("ind_id"))) {
							indicatorSpinner.setSelection(i);
							break;
						}
					}
					// The stored type is used directly as the spinner position.
					typeSpinner.setSelection(notifyCursor.getInt(notifyCursor.getColumnIndex("type")));
				}
				notifyCursor.close();
			}
			
			saveButton.setOnClickListener(new SaveEditListener(this));

			deleteButton = (Button)findViewById(R.id.btnDelete);
			deleteButton.setOnClickListener(new DeleteClickListener(this));
		}
		// The picker button starts enabled only if the loaded or default checkbox state is ticked;
		// the listener keeps them in step afterwards.
		pickSoundButton.setEnabled(soundCheck.isChecked());
		soundCheck.setOnCheckedChangeListener(new SoundCheckListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SimpleCursorAdapter) indicatorSpinner.getAdapter()).getCursor().close();
	}
}
