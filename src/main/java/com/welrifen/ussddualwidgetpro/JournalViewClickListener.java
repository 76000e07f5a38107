/*
 * Opens JournalView for the shown date range and the chosen SIM slot. On Android 6 and later it
 * first requests contacts read permission if that has not been granted. The range is sent as epoch
 * milliseconds covering whole days, and parse errors are toasted.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;

final class JournalViewClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    JournalViewClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.activity.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so the journal opens right away whether or not the user
            // grants the permission.
            this.activity.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 1);
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            long beg = format.parse(this.activity.journalBeginDate.getText().toString()).getTime();
            long end = (format.parse(this.activity.journalEndDate.getText().toString()).getTime() + 86400000L) - 1;
            Intent intent = new Intent(this.activity, JournalView.class);
            int slotCode = (int) this.activity.simSlotSpinner.getSelectedItemId();
            // Slot id 2 is kept only when DataService reports at least two slots; otherwise it is
            // sent as -1. For example, id 2 with a socketCount of 1 becomes -1.
            if (slotCode == 2 && DataService.socketCount < 2) {
                slotCode = -1;
            }
            intent.putExtra("Sim_slot", slotCode);
            intent.putExtra("date_begin", beg);
            intent.putExtra("date_end", end);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
