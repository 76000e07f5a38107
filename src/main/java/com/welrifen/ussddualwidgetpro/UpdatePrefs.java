/*
 * Edits the trigger settings of one query, stored in a SharedPreferences file named "q_" plus the
 * q_id extra. Checkboxes enable each trigger and text fields hold its number. onCreate loads the
 * query's Sim_slot and type from tbUSSDQuery, fills the widgets from the file, and wires the
 * enable-toggling and filter-opening listeners. SavePref writes every field back, then compares
 * the auto-update settings from before and after the commit. It reschedules the periodic or daily
 * DataService alarm only for the part that changed. onCreateDialog builds the time picker for the
 * daily time.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.ParseException;

public class UpdatePrefs extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each checkbox is stored under a "pb" key and enables the matching text field below.
     */
    CheckBox callInCheck;
    CheckBox callOutCheck;
    CheckBox smsInCheck;
    CheckBox smsOutCheck;
    CheckBox netCheck;
    CheckBox bootCheck;
    CheckBox autoUpdCheck;
    CheckBox autoUpd2Check;

    /**
     * Stored as int "pt" keys, except autoUpdTime, which is kept as an "HH:mm" string under
     * ptAutoUpd2.
     */
    EditText callInMinutes;
    EditText callOutMinutes;
    EditText smsInCount;
    EditText smsOutCount;
    EditText netMinutes;
    EditText bootDelay;
    EditText autoUpdInterval;
    EditText autoUpdTime;

    Button autoUpdTimeButton;
    Button smsOutButton;
    Button smsInButton;
    Button callOutButton;
    Button callInButton;
    private SharedPreferences prefs;
    /**
     * The id passed for the daily-time picker; onCreateDialog handles only this id and returns
     * null for any other.
     */
    static final int AutoUpdTime_DIALOG_ID = 1;
    /**
     * Stays -1 until onCreate reads the q_id extra. It also names the prefs file and is forwarded
     * to PrefQuery and to alarm scheduling.
     */
    int queryId = -1;

    /**
     * Both stay -1 when tbUSSDQuery has no row for queryId, and simSlot is then passed to the
     * alarm scheduling as -1.
     */
    private int simSlot = -1;

    private int queryType = -1; // прочитаем их хранилища

    /**
     * Recursively sets the enabled state of every descendant view, but not of the root itself. For
     * example, a row holding two fields changes the row and both fields.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Created along with the instance, so it already exists when onCreateDialog passes it to the
     * picker.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this);

    /**
     * Opens PrefQuery with the current q_id as its extra.
     */
    public void AdditionalPref_click(View v) {
        Intent prefQueryIntent = new Intent(this, PrefQuery.class);
        prefQueryIntent.putExtra("q_id", queryId);
        startActivity(prefQueryIntent);
    }

    /**
     * Обработчик кнопки ОК.
     */
    public void SavePref(View v) {
        // The old auto-update values are read before anything is written, so they can be compared
        // after the commit.
        boolean pbAutoUpd = prefs.getBoolean("pbAutoUpd", false);
        int ptAutoUpd = prefs.getInt("ptAutoUpd", 0);

        boolean pbAutoUpd2 = prefs.getBoolean("pbAutoUpd2", false);
        String ptAutoUpd2 = prefs.getString("ptAutoUpd2", "");

        // An empty field becomes "0" both on screen and in storage, so parseInt below always gets
        // a digit string for these fields.
        if (callInMinutes.getText().toString().length() == 0)
            callInMinutes.setText("0");
        if (callOutMinutes.getText().toString().length() == 0)
            callOutMinutes.setText("0");
        if (smsInCount.getText().toString().length() == 0)
            smsInCount.setText("0");
        if (smsOutCount.getText().toString().length() == 0)
            smsOutCount.setText("0");
        if (bootDelay.getText().toString().length() == 0)
            bootDelay.setText("0");
        if (autoUpdInterval.getText().toString().length() == 0)
            autoUpdInterval.setText("0");
        if (netMinutes.getText().toString().length() == 0)
            netMinutes.setText("0");

        SharedPreferences.Editor editor = prefs.edit();

        // One parse failure, such as 3000000000, which is beyond int range, shows the TooBig toast
        // and skips the rest of this block. For example, if callOutMinutes fails, ptCall_in is
        // still saved but ptCall_out through ptNet keep their stored values.
        try {

            editor.putInt("ptCall_in", Integer.parseInt(callInMinutes.getText().toString()));
            editor.putInt("ptCall_out", Integer.parseInt(callOutMinutes.getText().toString()));
            editor.putInt("ptSMS_in", Integer.parseInt(smsInCount.getText().toString()));
            editor.putInt("ptSMS_out", Integer.parseInt(smsOutCount.getText().toString()));
            editor.putInt("ptBoot", Integer.parseInt(bootDelay.getText().toString()));
            editor.putInt("ptAutoUpd", Integer.parseInt(autoUpdInterval.getText().toString()));
            editor.putString("ptAutoUpd2", autoUpdTime.getText().toString());
            editor.putInt("ptNet", Integer.parseInt(netMinutes.getText().toString()));
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), getString(R.string.TooBig), Toast.LENGTH_LONG).show();
        }
        // Checkbox states are written whether or not the parsing above failed.
        editor.putBoolean("pbCall_in", callInCheck.isChecked());
        editor.putBoolean("pbCall_out", callOutCheck.isChecked());
        editor.putBoolean("pbSMS_in", smsInCheck.isChecked());
        editor.putBoolean("pbSMS_out", smsOutCheck.isChecked());
        editor.putBoolean("pbBoot", bootCheck.isChecked());
        editor.putBoolean("pbNet", netCheck.isChecked());
        editor.putBoolean("pbAutoUpd", autoUpdCheck.isChecked());
        editor.putBoolean("pbAutoUpd2", autoUpd2Check.isChecked());

        // commit writes to disk before returning. The in-memory values read just below already
        // hold the new entries.
        editor.commit();

        boolean pbAutoUpdNew = prefs.getBoolean("pbAutoUpd", false);
        int ptAutoUpdNew = prefs.getInt("ptAutoUpd", 0);
        boolean pbAutoUpdNew2 = prefs.getBoolean("pbAutoUpd2", false);
        String ptAutoUpdNew2 = prefs.getString("ptAutoUpd2", "");

        // The periodic alarm is rescheduled only when its flag or interval changed. For example,
        // changing the interval from 30 to 60 with the box unchanged reschedules, while an
        // unchanged pair does nothing.
        if (pbAutoUpd != pbAutoUpdNew || (ptAutoUpd != ptAutoUpdNew)) {
            DataService.scheduleAlarmPeriodic(simSlot,queryId,ptAutoUpdNew);
        }


        if (pbAutoUpd2 != pbAutoUpdNew2 || !ptAutoUpd2.equals(ptAutoUpdNew2)) {

            int h = 0, m = 0;

            // "07:45" gives h=7 and m=45. "07" gives h=7, and the missing second part throws,
            // which leaves m at 0. Non-numeric text leaves both at 0.
            try {
                h = Integer.valueOf(ptAutoUpdNew2.split(":")[0]);
                m = Integer.valueOf(ptAutoUpdNew2.split(":")[1]);
            } catch (Exception ex) {
            }

            DataService.scheduleAlarmDaily(simSlot,queryId,h, m);

        }

        // The activity closes after saving, even when the toast has reported a parse failure.
        finish();
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
     *                           is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        queryId = getIntent().getIntExtra("q_id", -1);

        // The query row supplies simSlot and queryType; if there is no row, both remain -1.
        Cursor cursor = app.dataDb.rawQuery("select Sim_slot,type from tbUSSDQuery where q_id=" + queryId, null);

        if (cursor != null && cursor.moveToFirst()) {
            simSlot = cursor.getInt(0);
            queryType = cursor.getInt(1);
        }
        if (cursor != null)
            cursor.close();

        // Query type 2 disables the whole terminal options layout, including nested views.
        if (queryType == 2) {
            LinearLayout simLayout = (LinearLayout) findViewById(R.id.LinearLayoutTerminalOptions);
            setGroupEnabled(false, simLayout);
        }

        // Query id 12 uses the file "q_12".
        prefs = getApplicationContext().getSharedPreferences("q_" + queryId, Context.MODE_PRIVATE);
        // Registration routes changes to this file to onSharedPreferenceChanged; onDestroy removes
        // it.
        prefs.registerOnSharedPreferenceChangeListener(this);
        callInCheck = (CheckBox) findViewById(R.id.CallInCheck);

        callOutCheck = (CheckBox) findViewById(R.id.CallOutCheck);

        smsInCheck = (CheckBox) findViewById(R.id.SMSInCheck);

        smsOutCheck = (CheckBox) findViewById(R.id.SMSOutCheck);

        netCheck = (CheckBox) findViewById(R.id.NetCheck);

        bootCheck = (CheckBox) findViewById(R.id.BootCheck);

        autoUpdCheck = (CheckBox) findViewById(R.id.AutoUpdCheck);
        autoUpd2Check = (CheckBox) findViewById(R.id.AutoUpdCheck2);

        callInMinutes = (EditText) findViewById(R.id.CallInInterval);

        callOutMinutes = (EditText) findViewById(R.id.CallOutInterval);

        smsInCount = (EditText) findViewById(R.id.SMSInInterval);

        smsOutCount = (EditText) findViewById(R.id.SMSOutInterval);

        bootDelay = (EditText) findViewById(R.id.BootInterval);

        netMinutes = (EditText) findViewById(R.id.NetInterval);

        autoUpdInterval = (EditText) findViewById(R.id.AutoUpdInterval);
        autoUpdTime = (EditText) findViewById(R.id.AutoUpdTime);

        // Widgets are filled from storage. Missing ints show 0, the daily time shows "00:00" and
        // checkboxes start unchecked.
        callInMinutes.setText(String.valueOf(prefs.getInt("ptCall_in", 0)));
        callOutMinutes.setText(String.valueOf(prefs.getInt("ptCall_out", 0)));
        smsInCount.setText(String.valueOf(prefs.getInt("ptSMS_in", 0)));
        smsOutCount.setText(String.valueOf(prefs.getInt("ptSMS_out", 0)));
        bootDelay.setText(String.valueOf(prefs.getInt("ptBoot", 0)));
        netMinutes.setText(String.valueOf(prefs.getInt("ptNet", 0)));
        autoUpdInterval.setText(String.valueOf(prefs.getInt("ptAutoUpd", 0)));
        // Not focusable, so the daily time cannot be typed and is set through the picker button.
        autoUpdTime.setFocusable(false);
        autoUpdTime.setText(prefs.getString("ptAutoUpd2", "00:00"));
        callInCheck.setChecked(prefs.getBoolean("pbCall_in", false));
        callOutCheck.setChecked(prefs.getBoolean("pbCall_out", false));
        smsInCheck.setChecked(prefs.getBoolean("pbSMS_in", false));
        smsOutCheck.setChecked(prefs.getBoolean("pbSMS_out", false));
        bootCheck.setChecked(prefs.getBoolean("pbBoot", false));
        netCheck.setChecked(prefs.getBoolean("pbNet", false));
        autoUpdCheck.setChecked(prefs.getBoolean("pbAutoUpd", false));
        autoUpd2Check.setChecked(prefs.getBoolean("pbAutoUpd2", false));

        autoUpdTimeButton = (Button) findViewById(R.id.AutoUpdTimeButton);

        autoUpdTimeButton.setOnClickListener(new PickAutoUpdTimeListener(this));

        callInButton = (Button) findViewById(R.id.CallInNumberButton);

        callInButton.setOnClickListener(new OpenCallInFilterListener(this));

        callOutButton = (Button) findViewById(R.id.CallOutNumberButton);

        callOutButton.setOnClickListener(new OpenCallOutFilterListener(this));
        smsInButton = (Button) findViewById(R.id.SMSInNumberButton);
        smsInButton.setOnClickListener(new OpenSmsInFilterListener(this));
        smsOutButton = (Button) findViewById(R.id.SMSOutNumberButton);

        smsOutButton.setOnClickListener(new OpenSmsOutFilterListener(this));

        // The listeners are attached after the setChecked calls above, so those calls did not
        // trigger them. That is why each dependent field's initial enabled state is set explicitly
        // next to its listener.
        callInCheck.setOnCheckedChangeListener(new CallInCheckListener(this));

        callInMinutes.setEnabled(callInCheck.isChecked());
        callInButton.setEnabled(callInCheck.isChecked());

        callOutCheck.setOnCheckedChangeListener(new CallOutCheckListener(this));

        callOutMinutes.setEnabled(callOutCheck.isChecked());
        callOutButton.setEnabled(callOutCheck.isChecked());
        smsInCheck.setOnCheckedChangeListener(new SmsInCheckListener(this));
        smsInCount.setEnabled(smsInCheck.isChecked());
        smsInButton.setEnabled(smsInCheck.isChecked());

        smsOutCheck.setOnCheckedChangeListener(new SmsOutCheckListener(this));

        smsOutCount.setEnabled(smsOutCheck.isChecked());
        smsOutButton.setEnabled(smsOutCheck.isChecked());

        bootCheck.setOnCheckedChangeListener(new BootCheckListener(this));

        bootDelay.setEnabled(bootCheck.isChecked());

        autoUpdCheck.setOnCheckedChangeListener(new AutoUpdCheckListener(this));


        autoUpdInterval.setEnabled(autoUpdCheck.isChecked());

        autoUpd2Check.setOnCheckedChangeListener(new AutoUpdTimeCheckListener(this));

        autoUpdTime.setEnabled(autoUpd2Check.isChecked());
        autoUpdTimeButton.setEnabled(autoUpd2Check.isChecked());

        netCheck.setOnCheckedChangeListener(new NetCheckListener(this));
        netMinutes.setEnabled(netCheck.isChecked());

        callInMinutes.setOnFocusChangeListener(new FocusNoOpListener(this));
        // The permissions_gplay extra adds an informational dialog whose only button, OK, closes
        // it.
        if (getIntent().getBooleanExtra("permissions_gplay", false)) {
            new AlertDialog.Builder(this).setMessage(R.string.Permissions_GPlay).setNegativeButton(android.R.string.ok, null).create().show();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The field is parsed as HH:mm once for each part, and a parse failure makes that part 0.
        // For example, "7:05" gives 7 and 5, and an empty field opens the 24-hour picker at 00:00.
        // Because the dialog is cached, this runs only on its first showing.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("HH:mm");
        int h, m;
        try {
            h = f.parse(autoUpdTime.getText().toString()).getHours();
        }
        catch (ParseException e) {
            h = 0;
        }

        try {
            m = f.parse(autoUpdTime.getText().toString()).getMinutes();
        }

        catch (ParseException e) {
            m = 0;
        }
        switch (id) {


            case AutoUpdTime_DIALOG_ID:
                dialog = new TimePickerDialog(this, timeSetListener, h, m, true);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {

        // prefs was assigned in onCreate before the registration, so it is available here for
        // unregistering.
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * A new intent finishes this instance and starts the activity again with that intent, so a
     * fresh onCreate reloads q_id and the other extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);

    }

    /**
     * Receives changes to the query's prefs file while registered; nothing is done with them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }


}
